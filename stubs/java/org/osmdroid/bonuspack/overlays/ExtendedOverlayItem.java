// Stand-in for osmbonuspack's ExtendedOverlayItem (osmbonuspack is not served on Maven Central):
// an osmdroid OverlayItem with a title and a description, shown in the bubble of
// ItemizedOverlayWithBubble.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Map marker item whose title and description (kept as the OverlayItem snippet) are shown in the
 * info window when the marker is tapped.
 */
public class ExtendedOverlayItem extends OverlayItem {

    /**
     * @param context kept for the library's signature; this stand-in needs no resources from it
     */
    public ExtendedOverlayItem(String title, String description, GeoPoint point, Context context) {
        super(title, description, point);
    }
}
