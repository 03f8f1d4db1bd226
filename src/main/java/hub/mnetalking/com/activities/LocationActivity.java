package hub.mnetalking.com.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import hub.mnetalking.com.MneTalking;

/**
 * An activity that follows the user's location while it is in the foreground. Every fix from the
 * GPS and network providers is stored with MneTalking.setLastKnownLocation and announced with a
 * local LOCATION_CHANGED_INTENT broadcast; receivers read it back through getLastLocation().
 */
public class LocationActivity extends BaseActivity {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            MneTalking.setLastKnownLocation(location);
            LocalBroadcastManager.getInstance(LocationActivity.this).sendBroadcast(new Intent(MneTalking.LOCATION_CHANGED_INTENT));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the providers this device has are asked; each one reports every fix it gets.
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                try {
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The last fix any LocationActivity received, or null before the first one.
     */
    public Location getLastLocation() {
        return MneTalking.getLastKnownLocation();
    }
}
