package hub.mnetalking.com;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import hub.mnetalking.com.activities.HomeActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Steps shared by the addresses tests.
 */
final class AddressesTestSteps {

    private AddressesTestSteps() {
    }

    /**
     * Starts home, reports the location (when given) through the GPS and opens the addresses tab.
     */
    static HomeActivity openAddressesTab(Double lat, Double lon) throws Exception {
        AppTest.installCityDatabase("en");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        if (lat != null) {
            reportLocation(home, lat, lon);
        }
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        final ListView list = home.findViewById(R.id.listview);
        AppTest.waitFor(() -> list.getCount() > 0 && list.getVisibility() == View.VISIBLE);
        return home;
    }

    /**
     * A GPS fix, as the device reports it to the activity's location listener.
     */
    static void reportLocation(Activity activity, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MneTalking.getLastKnownLocation());
    }

    /**
     * Waits for the condition while the clock moves on: Picasso batches its results after a delay,
     * and the app-compat menu is rebuilt on the next frame.
     */
    static void waitWithClock(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    static void waitForImage(final ImageView view) throws Exception {
        waitWithClock(() -> view.getDrawable() != null);
    }
}
