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

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onMapScrollingListener != null) {
            onMapScrollingListener.OnMapScrolling();
        }
    }
}
