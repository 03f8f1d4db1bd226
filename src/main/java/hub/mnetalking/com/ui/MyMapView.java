package hub.mnetalking.com.ui;

import android.content.Context;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

/**
 * osmdroid MapView that tells a listener whenever the map scrolls (panning, flinging or
 * recentring).
 */
public class MyMapView extends MapView {

    /**
     * Called after every change of the map's scroll position.
     */
    public interface OnMapScrolingListener {
        void OnMapScrolling();
    }

    private OnMapScrolingListener onMapScrollingListener;

    public MyMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase tileProvider) {
        super(context, tileSizePixels, resourceProxy, tileProvider);
    }

    public void setOnMapScrollingListener(OnMapScrolingListener listener) {
        onMapScrollingListener = listener;
    }

    /**
     * osmdroid 4.2 keeps its scroll position at the view's top left corner, so a centre set before
     * the first layout (or before the map is resized) would end up off centre: keep it centred.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrollBy(oldw / 2 - w / 2, oldh / 2 - h / 2);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onMapScrollingListener != null) {
            onMapScrollingListener.OnMapScrolling();
        }
    }
}
