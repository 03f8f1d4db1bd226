/*
 * Holds places in insertion order and can refresh each place's distance from a given location.
 */
package hub.mnetalking.com.models;

import android.location.Location;

import hub.mnetalking.com.helpers.GeoHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaceList {
    private List<Place> list = new ArrayList<Place>();

    public PlaceList() {
    }

    /**
     * The boolean argument is ignored, so this builds the same empty list as the no-argument
     * constructor.
     */
    public PlaceList(boolean dummy) {
    }

    public List<Place> getList() {
        return list;
    }

    public int getItemCount() {
        return list.size();
    }

    public void addItem(Place item) {
        list.add(item);
    }

    public Place getItem(int position) {
        return list.get(position);
    }

    public void addAll(PlaceList _list) {
        list.addAll(_list.getList());
    }

    public void updateDistances(Location location){
        for(int i = 0; i< list.size(); i++){
            // GeoHelper measures the distance from location to the place's own latitude and
            // longitude, and the result overwrites the distance stored in the place.
            list.get(i).setDistance(GeoHelper.getDistanceBetween(location, list.get(i).getLatitude(), list.get(i).getLongitude()));
        }
    }
}
