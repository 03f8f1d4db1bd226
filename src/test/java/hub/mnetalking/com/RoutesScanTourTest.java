/*
 * Exercises the routes, scan and tour flows on the city installed by
 * SettingsAndOperatorTest.installCity. Each test builds an activity and triggers a drawer item,
 * menu item or button. It then reads the intent that the shadow records as next started, builds
 * the target activity from that intent by hand, and checks its extras and list rows. The scan
 * tests answer ScanActivity's camera request themselves: they write a PNG to the requested output
 * file and deliver the result. The tour test fetches the loaded page over a real URL connection.
 */
package hub.mnetalking.com;

import static hub.mnetalking.com.SettingsAndOperatorTest.installCity;
import static hub.mnetalking.com.SettingsAndOperatorTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import hub.mnetalking.com.activities.*;
import hub.mnetalking.com.helpers.DataBaseHelper;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Routes, scan (QR code -> place), street view tour page. */
@RunWith(RobolectricTestRunner.class)
public class RoutesScanTourTest extends AppTest {

    /**
     * Inflates the adapter's view for the position afresh, with no convertView, and reads the
     * TextView with the given id, so rows can be checked without being laid out on screen.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aRouteShowsItsNumberedPlacesInRouteOrderAndOpensThem() throws Exception {
        installCity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drawer position 2 is the routes entry, as the title check below confirms.
        shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(2);
        waitFor(() -> true);
        assertEquals("Routes", String.valueOf(home.getSupportActionBar().getTitle()));
        ListView routes = (ListView) home.findViewById(R.id.container).findViewById(R.id.list);
        waitFor(() -> routes.getAdapter().getCount() == 2);
        // Row 1 is the second route; row 0 is the one opened below.
        assertEquals("Across the Morača", row(routes, 1, R.id.place_title));

        shadowOf(routes).performItemClick(0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RouteSingleActivity.class.getName(), next.getComponent().getClassName());
        RouteSingleActivity route = Robolectric.buildActivity(RouteSingleActivity.class, next).setup().get();
        ListView places = (ListView) route.findViewById(R.id.list);
        waitFor(() -> places.getCount() == 4); // the description header and pois "5,1,4"
        assertEquals("Stara Varoš", String.valueOf(route.getSupportActionBar().getTitle()));
        assertEquals("The old town, from the fortress to King Nikola's court.",
                ((TextView) route.findViewById(R.id.route_description)).getText().toString().trim());
        String[] names = {"Tvrđava Ribnica", "Sahat kula", "Dvorac Petrovića"};
        for (int i = 0; i < 3; i++) {
            // Row 0 is the description header, so the i-th place sits at row i+1. Its shown number
            // is its 1-based position in the route, not its database id.
            assertEquals(String.valueOf(i + 1), row(places, i + 1, R.id.place_id));
            assertEquals(names[i], row(places, i + 1, R.id.place_title));
        }
        // Row 2 holds the second listed id of the route, so the extra is "1" while the row
        // displays 2.
        shadowOf(places).performItemClick(2);
        Intent details = shadowOf(route).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("POI_ID"));
    }

    /**
     * Collects the first column of the rows getRoutePlaces returns for a comma-separated id list
     * into a TreeSet. The result is therefore sorted and free of duplicates, and the order in the
     * list does not matter. The loop starts without moveToFirst, so it relies on the cursor
     * already sitting on its first row.
     */
    private static String routePlaceIds(String list) {
        Cursor c = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getRoutePlaces(list);
        TreeSet<String> ids = new TreeSet<>();
        for (; !c.isAfterLast(); c.moveToNext()) ids.add(c.getString(0));
        c.close();
        return ids.toString();
    }

    @Test
    public void routePlacesAreExactlyTheListedIds() throws Exception {
        installCity();
        // Sorting turns "3,2,6" into "[2, 3, 6]". An id with no place, such as 99, adds no row,
        // and an empty list yields none.
        assertEquals("[2, 3, 6]", routePlaceIds("3,2,6"));
        assertEquals("[4]", routePlaceIds("4"));
        assertEquals("[1]", routePlaceIds("1,99"));
        assertEquals("[]", routePlaceIds(""));
    }

    /** Answers as the camera app would: a picture, with a QR code of code if given. */
    private static void takePicture(ScanActivity scan, String code, int result) throws Exception {
        // Taking the camera request also removes it from the plain started-activity queue, so
        // later getNextStartedActivity calls see only what the scan does with the picture.
        ShadowActivity.IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
        shadowOf(scan).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Starts from a white 240x240 bitmap. When a code is given, each pixel is set from a QR
        // matrix encoded at that same size; with a null code the picture stays plain white.
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        BitMatrix matrix = code == null ? null : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        for (int x = 0; matrix != null && x < 240; x++) {
            for (int y = 0; y < 240; y++) picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        // The PNG goes to the path the activity put in EXTRA_OUTPUT, as a camera app would. The
        // result is then delivered with a null data intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scan).receiveResult(camera.intent, result, null);
        waitFor(() -> true);
    }

    @Test
    public void theCameraItemScansACodeAndOpensItsPlace() throws Exception {
        installCity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_camera));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
        // Code "3" must become POI_ID "3", and the scan screen finishes after handing over.
        takePicture(scan, "3", Activity.RESULT_OK);
        Intent details = shadowOf(scan).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("3", details.getStringExtra("POI_ID"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aCodeOfNoPlaceOrNoCodeShowsTheErrorAndACancelNothing() throws Exception {
        installCity();
        // The three cases, by index, are a code with no matching place, a picture with no code,
        // and a cancelled capture. Only the first two (i < 2) toast the common error, and all
        // three finish without starting anything.
        String[] codes = {"99", null, "1"};
        int[] results = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int i = 0; i < codes.length; i++) {
            // Resetting the toast each round makes the cancelled case's expected null meaningful.
            ShadowToast.reset();
            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
            takePicture(scan, codes[i], results[i]);
            assertNull(shadowOf(scan).getNextStartedActivity());
            assertEquals(i < 2 ? text(R.string.common_error) : null, ShadowToast.getTextOfLatestToast());
            assertTrue(scan.isFinishing());
        }
    }

    @Test
    public void theTourButtonShowsTheTourPage() throws Exception {
        installCity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // loadTour is called directly with a map centre. The button is clicked inside waitFor
        // until a start is recorded, because the tour lookup completes later; peek leaves that
        // intent for the get below.
        home.loadTour(42.4421, 19.2497); // what the map does at its centre: the bridge's tour
        View button = home.findViewById(R.id.tour_search_btn);
        waitFor(() -> button.performClick() && shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), next.getComponent().getClassName());

        TourActivity tour = Robolectric.buildActivity(TourActivity.class, next).setup().get();
        String url = shadowOf((WebView) tour.findViewById(R.id.tour_web)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1/vtour/index/tour?id=102", url);
        // The "\\A" delimiter makes the Scanner return the whole stream as a single token.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("<h1 id=\"tour-name\">Most Milenijum</h1>"));
    }
}
