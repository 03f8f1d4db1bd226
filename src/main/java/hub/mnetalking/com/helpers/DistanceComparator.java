package hub.mnetalking.com.helpers;

import hub.mnetalking.com.models.Place;

import java.util.Comparator;

/**
 * Orders places by ascending distance, nearest first; equal distances compare as 0.
 */
public class DistanceComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return a.getDistance() > b.getDistance() ? 1 : a.getDistance() < b.getDistance() ? -1 : 0;
    }
}
