/*
 * Drives the app's first screen through Robolectric in two starting states. Without a city
 * database, HomeActivity finishes itself and starts DownloadActivity, whose language menu is then
 * visible. After installCityDatabase from the AppTest base, HomeActivity stays open on the pager's
 * first page and its list fills in later.
 */
package hub.mnetalking.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import hub.mnetalking.com.activities.DownloadActivity;
import hub.mnetalking.com.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher leads to the language picker without a city database, and to home with one.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {

    @Test
    public void freshStartLeadsToTheLanguagePicker() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Finishing is how the home screen hands over when no database is installed. The next
        // intent is only recorded by the shadow, not launched, so the download screen is built
        // from it by hand.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());

        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, download.findViewById(R.id.lang_me_menu).getVisibility());
    }

    @Test
    public void startWithACityDatabaseOpensHomeOnTheLandmarks() throws Exception {
        installCityDatabase("en");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(home.isFinishing());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        // the landmarks list: its map header and the database's places
        waitFor(() -> ((ListView) home.findViewById(R.id.list)).getCount() > 1);
    }
}
