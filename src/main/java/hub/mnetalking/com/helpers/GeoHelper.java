/*
 * Computes the distance in meters from a Location to a coordinate and formats it for display,
 * switching to km above 1000 m.
 */
package hub.mnetalking.com.helpers;

import android.location.Location;

import java.text.DecimalFormat;

public class GeoHelper {

    public static float getDistanceBetween(Location loc1, double lat2, double long2){
        float[] distance = new float[1];
        // distanceBetween writes its result into the first element of the array, in meters.
        Location.distanceBetween(loc1.getLatitude(), loc1.getLongitude(), lat2, long2, distance);
        return distance[0];
    }

    public static String getDistanceFormated(double distance) {
        String distanceString = "";
        // Zero, or anything above 10000, gives an empty string. For example, 2500 passes 2.5 to
        // the formatter and appends "km", while 800 stays in meters.
        if(distance != 0 && !(distance > 10000)){
            if(distance > 1000){
                DecimalFormat df = StringHelper.getDistanceFormatter(distance / 1000);
                distanceString = df.format(distance / 1000) + "km";
            } else {
                DecimalFormat df = StringHelper.getDistanceFormatter(distance);
                distanceString = df.format(distance) + "m";
            }
        }
        return distanceString;
    }

}
