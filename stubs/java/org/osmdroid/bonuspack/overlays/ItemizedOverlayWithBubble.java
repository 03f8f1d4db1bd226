// Stand-in for osmbonuspack's ItemizedOverlayWithBubble (osmbonuspack is not served on Maven
// Central): osmdroid's ItemizedIconOverlay whose items open an info window (bubble) when tapped.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import java.util.List;

/**
 * Marker overlay: a tap on a marker opens the bubble on it, just above the marker image, and
 * remembers that item as the bubbled item.
 */
public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {

    private final DefaultInfoWindow mBubble;
    private Item mItemWithBubble;

    public ItemizedOverlayWithBubble(Context context, List<Item> items, MapView mapView, DefaultInfoWindow bubble) {
        super(context, items, new OnItemGestureListener<Item>() {
            @Override
            public boolean onItemSingleTapUp(int index, Item item) {
                return false;
            }

            @Override
            public boolean onItemLongPress(int index, Item item) {
                return false;
            }
        });
        mBubble = bubble;
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
        Drawable marker = item.getMarker(0);
        if (marker == null) {
            marker = getDefaultMarker(0);
        }
        // The marker's bounds around its point, as the overlay draws it; the bubble sits on top.
        Rect bounds = boundToHotspot(marker, item.getMarkerHotspot()).getBounds();
        mBubble.open(item, bounds.centerX(), bounds.top);
        mItemWithBubble = item;
        return true;
    }

    /**
     * @return the item whose bubble is open, or null when no bubble is open
     */
    public Item getBubbledItem() {
        return mBubble.isOpen() ? mItemWithBubble : null;
    }

    /**
     * Also closes the bubble, since its item is gone.
     */
    @Override
    public void removeAllItems(boolean withPopulate) {
        super.removeAllItems(withPopulate);
        mBubble.close();
        mItemWithBubble = null;
    }
}
