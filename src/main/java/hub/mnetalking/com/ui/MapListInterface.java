package hub.mnetalking.com.ui;

import android.location.Location;

/**
 * Callbacks of a screen that shows a list above a map: list row clicks, the map being expanded
 * or collapsed, and new user locations.
 */
public interface MapListInterface {

    /**
     * @param position the clicked row, counting the list's header views
     */
    void onListItemClicked(int position);

    void onMapOpened();

    void onMapClosed();

    void onLocationUpdated(Location location);
}
