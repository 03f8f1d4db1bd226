// Stand-in for osmbonuspack's DefaultInfoWindow (osmbonuspack is not served on Maven Central):
// a bubble view placed on the MapView at an item's position, showing its title and description.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.views.MapView;

/**
 * Info window (bubble) for an ExtendedOverlayItem. The view is inflated from the layout the
 * subclass gives; the title and description go into the views with the ids bubble_title and
 * bubble_description of that layout. A tap on the bubble itself closes it.
 */
public class DefaultInfoWindow {

    protected final View mView;
    protected final MapView mMapView;
    private boolean mIsOpen = false;
    private final int mTitleId;
    private final int mDescriptionId;

    public DefaultInfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        Context context = mapView.getContext();
        mView = LayoutInflater.from(context).inflate(layoutResId, null);
        // The library does not know the app's R class, so the ids are looked up by name.
        mTitleId = context.getResources().getIdentifier("bubble_title", "id", context.getPackageName());
        mDescriptionId = context.getResources().getIdentifier("bubble_description", "id", context.getPackageName());
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    close();
                }
                return true;
            }
        });
    }

    /**
     * Shows the bubble for the item, its bottom centre at the item's point moved by the offsets
     * (in pixels). A bubble already open is moved to the new item.
     */
    public void open(ExtendedOverlayItem item, int offsetX, int offsetY) {
        close();
        onOpen(item);
        MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER,
                offsetX, offsetY);
        mMapView.addView(mView, lp);
        mIsOpen = true;
    }

    public void close() {
        if (mIsOpen) {
            mIsOpen = false;
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public View getView() {
        return mView;
    }

    /**
     * Fills the bubble's views from the item before it is shown.
     */
    public void onOpen(ExtendedOverlayItem item) {
        ((TextView) mView.findViewById(mTitleId)).setText(item.getTitle());
        // the description is HTML, as the app shows it elsewhere
        String snippet = item.getSnippet();
        ((TextView) mView.findViewById(mDescriptionId)).setText(snippet == null ? null : Html.fromHtml(snippet));
    }
}
