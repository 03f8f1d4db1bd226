/*
 * Inflates the bubble layout through the superclass and wires the more-info button once, in the
 * constructor. The click handler looks up the listener field at click time, so a listener set
 * later still takes effect.
 */
package hub.mnetalking.com.ui;

import android.view.View;

import hub.mnetalking.com.R;

import org.osmdroid.bonuspack.overlays.DefaultInfoWindow;
import org.osmdroid.views.MapView;

/**
 * Marker bubble with the item's title, description and a "more info" button that calls the
 * OnMoreInfoClickedListener.
 */
public class CustomInfoWindow extends DefaultInfoWindow {

    public interface OnMoreInfoClickedListener {
        void OnMoreInfoClicked();
    }

    private OnMoreInfoClickedListener onMoreInfoClickedListener;

    public CustomInfoWindow(MapView mapView) {
        super(R.layout.bubble, mapView);
        getView().findViewById(R.id.bubble_more_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreInfoClickedListener != null) {
                    onMoreInfoClickedListener.OnMoreInfoClicked();
                }
            }
        });
    }

    /**
     * A later call replaces the earlier listener; null makes clicks on the button do nothing.
     */
    public void setOnMoreInfoClickedListener(OnMoreInfoClickedListener listener) {
        onMoreInfoClickedListener = listener;
    }
}
