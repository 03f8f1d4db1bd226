/*
 * Robolectric tests of the home screen with the English city database installed before each test.
 * They cover the drawer sections, location fixes fed through the shadow LocationManager, the
 * landmarks list and its offline map (bounds, centre, markers, tiles, full-screen mode, compass),
 * the faraway dialog, the street-view tour lookup, and distance texts. startHome drives
 * HomeActivity's lifecycle step by step and stores it in the controller and home fields, which
 * every view helper reads and closeHome tears down. The helpers find the LandmarksFragment again
 * on each call and reach the list and map through its views. Timing goes through the main looper:
 * idle() runs what is queued, and later() also moves its clock forward.
 */
package hub.mnetalking.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hub.mnetalking.com.activities.DetailsActivity;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.activities.MapActivity;
import hub.mnetalking.com.activities.TourActivity;
import hub.mnetalking.com.fragments.LandmarksFragment;
import hub.mnetalking.com.fragments.RoutesFragment;
import hub.mnetalking.com.fragments.SettingsFragment;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.helpers.GeoHelper;
import hub.mnetalking.com.models.Address;
import hub.mnetalking.com.models.Place;
import hub.mnetalking.com.models.Tour;
import hub.mnetalking.com.ui.MyMapLocation;
import hub.mnetalking.com.ui.MyMapView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Home (drawer, landmarks tab, its offline map) and the location updates, on the stand-in's city
 * database: map bounds 19.22,42.41,19.30,42.47, centre 19.26,42.44 (240 m from tour 101).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLandmarksTest extends AppTest {

    /**
     * Stays null in tests that never start home (the distance test), which is why closeHome checks
     * it.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void cityInstalled() throws Exception {
        installCityDatabase("en");
    }

    @After
    public void closeHome() {
        if (controller != null) {
            // The full teardown, down to destroy, lets the activity's receivers unregister from
            // the app-wide broadcast manager before the next test.
            controller.pause().stop().destroy(); // its receivers leave the app-wide broadcast manager
        }
    }

    @Test
    public void drawerSwitchesSectionsAndTitles() throws Exception {
        startHome(null);
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // The drawer has three entries; positions 0, 1 and 2 are landmarks, settings and routes,
        // as the asserts below show.
        assertEquals(3, drawer.getCount());

        openSection(drawer, 2);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RoutesFragment);
        // back from another screen (e.g. a route), routes keep their title
        controller.pause().resume();
        idle();
        assertEquals(home.getString(R.string.routes), home.getSupportActionBar().getTitle());
        // The camera action is absent from the menu in the routes section.
        assertNull(shadowOf(home).getOptionsMenu().findItem(R.id.action_camera));

        openSection(drawer, 1);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals(home.getString(R.string.action_settings), home.getSupportActionBar().getTitle());

        openSection(drawer, 0);
        // Section 0 leaves the container empty, since the landmarks tab is not a container
        // fragment, and the title goes back to the app name.
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
        waitFor(() -> list().getCount() == 7);
    }

    @Test
    public void locationFixesAreStoredAndBroadcastWhileResumed() throws Exception {
        startHome(null);
        // Recording starts before any fix, so the counts below include every broadcast.
        List<String> broadcasts = record(MneTalking.LOCATION_CHANGED_INTENT);
        Location network = fix(42.45, 19.27);
        // A network-provider fix is accepted as well as a GPS one.
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        report(network);
        assertEquals(1, broadcasts.size());
        assertEquals(42.45, home.getLastLocation().getLatitude(), 1e-9);
        report(fix(42.44, 19.26));
        assertEquals(2, broadcasts.size());
        // The newest fix is also kept in MneTalking's static last known location.
        assertEquals(19.26, MneTalking.getLastKnownLocation().getLongitude(), 1e-9);

        // After the pause, a new fix is neither broadcast nor stored: the count stays 2 and the
        // latitude stays 42.44.
        controller.pause();
        report(fix(42.43, 19.25));
        assertEquals(2, broadcasts.size());
        assertEquals(42.44, home.getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void landmarksNearestFirstWithThumbnailsAndRowOpensDetails() throws Exception {
        startHome(fix(42.4485, 19.2560)); // by Brdo Gorica
        // Position 0 is the map header, so the ids are gathered from position 1 on, nearest first.
        String ids = "";
        for (int i = 1; i < list().getCount(); i++) {
            ids += ((Place) list().getItemAtPosition(i)).getId();
        }
        assertEquals("625134", ids);

        // getView builds a row for position 1, the nearest place, with its title and distance.
        View row = list().getAdapter().getView(1, null, list());
        assertEquals("Brdo Gorica", ((TextView) row.findViewById(R.id.place_title)).getText().toString());
        assertEquals("66m", ((TextView) row.findViewById(R.id.place_distance)).getText().toString());
        final ImageView thumb = (ImageView) row.findViewById(R.id.place_thumb);
        // The thumbnail loads asynchronously, so the test waits for the drawable.
        waitFor(() -> thumb.getDrawable() != null);

        // The row click must start the details screen with the place's id and distance.
        list().performItemClick(row, 1, list().getItemIdAtPosition(1));
        assertDetails("6", "66m");
    }

    @Test
    public void mapShowsTheDatabaseTilesBoundsCentreAndPlaceMarkers() throws Exception {
        startHome(null);
        MyMapView map = map();
        BoundingBoxE6 box = map.getScrollableAreaLimit();
        // The box is read in north, east, south, west order, in millionths of a degree. The
        // metadata "19.22,42.41,19.30,42.47" is west, south, east, north, so for example east
        // 19.30 becomes 19300000.
        assertEquals("42470000 19300000 42410000 19220000",
                box.getLatNorthE6() + " " + box.getLonEastE6() + " " + box.getLatSouthE6() + " " + box.getLonWestE6());
        assertEquals(42.44, map.getMapCenter().getLatitude(), 1e-5);
        assertEquals(19.26, map.getMapCenter().getLongitude(), 1e-5);
        // One marker per place: six.
        assertEquals(6, markers().size());

        // the centre's tile at zoom 15, from the database's tiles table
        final MapTile tile = new MapTile(15, 18137, 12110);
        waitFor(() -> map().getTileProvider().getMapTile(tile) != null);
    }

    @Test
    public void boundsWithoutFourPartsSetNoLimitAndCentreTakesLonLat() throws Exception {
        // without a write-ahead log, which would outlive this test's copy of the database
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DataBaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getDatabasePath()), new SQLiteDatabase.OpenParams.Builder().setJournalMode("DELETE").build());
        // A three-part bounds value leaves the map without a scroll limit. The centre value is
        // read as longitude then latitude: "19.25,42.445" gives latitude 42.445 and longitude
        // 19.25.
        db.execSQL("UPDATE metadata SET value = '19.22,42.41,19.30' WHERE name = 'bounds'");
        db.execSQL("UPDATE metadata SET value = '19.25,42.445' WHERE name = 'center'");
        db.close();
        startHome(null);
        assertNull(map().getScrollableAreaLimit());
        assertEquals(42.445, map().getMapCenter().getLatitude(), 1e-5);
        assertEquals(19.25, map().getMapCenter().getLongitude(), 1e-5);

        // without a limit every fix lies inside the map: the user shows on it and on an address's map
        report(fix(42.4485, 19.2560));
        // The user's location overlay sits at index 1, after the markers at index 0.
        assertTrue(map().getOverlays().get(1) instanceof MyMapLocation);
        Address address = new Address();
        address.latitude = 42.4405;
        address.longitude = 19.2620;
        // MapActivity gets the address as a parcelable extra. Its map view is the first child of
        // map_holder, as on home.
        MapActivity addressMap = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("address", address)).setup().get();
        report(fix(42.4420, 19.2600));
        MyMapView addressMapView = (MyMapView) ((ViewGroup) addressMap.findViewById(R.id.map_holder)).getChildAt(0);
        assertTrue(addressMapView.getOverlays().stream().anyMatch(MyMapLocation.class::isInstance));
    }

    @Test
    public void markerBubbleMoreInfoOpensTheLastTappedPlace() throws Exception {
        startHome(fix(42.4485, 19.2560));
        tapMarker("Sahat kula");
        tapMarker("Most Milenijum");
        assertEquals("Most Milenijum", ((TextView) map().findViewById(R.id.bubble_title)).getText().toString());
        map().findViewById(R.id.bubble_more_info).performClick();
        assertDetails("2", "880m");
    }

    @Test
    public void mapExpandsCollapsesFollowsTheUserAndTurnsByCompass() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before home starts, so that home can find them when it starts.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        startHome(null);
        report(fix(42.4485, 19.2560));
        assertTrue(map().getOverlays().get(1) instanceof MyMapLocation);

        // A click on the spacer in the list header expands the map. later(1000) lets the animation
        // run before the layout is checked.
        list().findViewById(R.id.places_map_spacer).performClick();
        later(1000);
        assertTrue(landmarks().getIsMapOn());
        assertEquals(View.GONE, view(R.id.list_holder).getVisibility());
        // Expanded, the map takes the full screen height and the list is hidden.
        assertEquals(home.getResources().getDisplayMetrics().heightPixels, view(R.id.map_holder).getLayoutParams().height);
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.action_done).isVisible());

        // The map is moved off the user so the my-location button appears. Its click recentres the
        // map on the last fix, 42.4485.
        map().getController().setCenter(new GeoPoint(42.44, 19.26));
        ImageView myLocation = (ImageView) view(R.id.map_location);
        assertEquals(View.VISIBLE, myLocation.getVisibility());
        myLocation.performClick();
        assertEquals(42.4485, map().getMapCenter().getLatitude(), 1e-5);

        // A long click switches to compass mode, and the icon changes to show it.
        myLocation.performLongClick();
        assertEquals(R.drawable.ic_menu_compass, resId(myLocation.getDrawable()));
        // A gravity reading of (0, 0, 9.8) means the phone lies flat. The magnetic event reports
        // low accuracy, and the calibration hint is then expected to be visible.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 0, 9.8f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {20, 0, -40})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).build());
        // heading west (-90°) plus the local declination: the map turns back by as much
        assertEquals(85, map().getMapOrientation(), 5);
        assertEquals(View.VISIBLE, ((View) home.findViewById(R.id.calibrate_title).getParent()).getVisibility());
        // A second long click leaves compass mode and turns the map back to an orientation of 0.
        myLocation.performLongClick();
        assertEquals(R.drawable.ic_menu_mylocation, resId(myLocation.getDrawable()));
        assertEquals(0, map().getMapOrientation(), 0);

        // Back is sent as a full key press, down then up, and it collapses the expanded map.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        later(1000);
        assertCollapsed();

        list().findViewById(R.id.places_map_spacer).performClick();
        later(1000);
        // The Done menu item also collapses the map. Afterwards the user's fix must still be shown
        // on the map.
        shadowOf(home).clickMenuItem(R.id.action_done);
        later(1000);
        assertCollapsed();
        assertShownOnMap(map(), new GeoPoint(42.4485, 19.2560));
    }

    @Test
    public void aFixOutsideTheMapShowsTheFarawayDialogOnce() throws Exception {
        startHome(null);
        // The fix at 45.25, 19.84 lies north of the map's 42.47 limit, so the dialog tagged
        // FARAWAY_TAG opens and no user overlay is added.
        report(fix(45.25, 19.84));
        Fragment faraway = home.getSupportFragmentManager().findFragmentByTag("FARAWAY_TAG");
        assertNotNull(faraway);
        assertEquals(1, map().getOverlays().size()); // the markers, no user
        ((DialogFragment) faraway).dismiss();
        idle();

        // A second far fix after the dismiss opens no new dialog. A fix inside the bounds then
        // shows the user on the map.
        report(fix(45.26, 19.84));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("FARAWAY_TAG"));
        report(fix(42.4485, 19.2560));
        assertTrue(map().getOverlays().get(1) instanceof MyMapLocation);
    }

    @Test
    public void streetViewLooksUpTheTourAtTheMapCentreOnceScrollingStops() throws Exception {
        startHome(null);
        // The "action" extras of TOUR_UPDATE broadcasts are recorded from this point on.
        List<String> actions = record(MneTalking.TOUR_UPDATE);
        final View progress = view(R.id.tour_search_progress);
        View button = view(R.id.tour_search_btn);

        view(R.id.street_switch).performClick();
        // No lookup has started 400 ms after the switch, but one has by 550 ms. So the lookup
        // waits for the map to stay still for some time between those two.
        later(400);
        assertTrue(actions.isEmpty());
        later(150);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        // The red background marks a tour within reach at the map centre, and the click opens it
        // with tour id 101.
        assertEquals(R.drawable.red_round_bg, resId(button.getBackground()));
        button.performClick();
        Intent tour = shadowOf(home).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("101", ((Tour) tour.getParcelableExtra("tour")).id);

        // scrolling to Dvorac Petrovića, 600 m from the nearest tour: one lookup, once it stops
        for (int i = 0; i < 3; i++) {
            map().getController().setCenter(new GeoPoint(42.4366 + i * 1e-4, 19.2533));
            later(300);
        }
        later(300);
        waitFor(() -> progress.getVisibility() == View.GONE);
        // Exactly two start/finish pairs: one for the switch and one after the scrolling.
        assertEquals("[TOUR_SERACH_START, TOUR_SERACH_FINISH, TOUR_SERACH_START, TOUR_SERACH_FINISH]", actions.toString());
        // With no tour near, the background is white and the click starts nothing.
        assertEquals(R.drawable.white_round_bg, resId(button.getBackground()));
        button.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void distancesShowMetresThenKilometresUpTo10() {
        String shown = "";
        // Worked values: 0 gives "", 2.46 gives "2.5m", 66.25 gives "66m", 1000 gives "1000m", and
        // 1006.55 gives "1km". 2500 gives "2.5km", 10000 gives "10km", and 10000.5 gives "". So
        // metres are shown up to 1000, kilometres above that up to 10, and nothing beyond.
        for (double metres : new double[] {0, 2.46, 66.25, 1000, 1006.55, 2500, 10000, 10000.5}) {
            shown += GeoHelper.getDistanceFormated(metres) + "|";
        }
        assertEquals("|2.5m|66m|1000m|1km|2.5km|10km||", shown);
    }

    /** Starts home as the launcher does; a given fix comes from the GPS before the tabs are built. */
    private void startHome(Location fix) throws Exception {
        // The lifecycle stops short of visible(), so a fix reported now arrives before the views
        // are attached.
        controller = Robolectric.buildActivity(HomeActivity.class).create().start().postCreate(null).resume();
        home = controller.get();
        if (fix != null) {
            report(fix);
        }
        controller.visible();
        waitFor(() -> list().getCount() == 7); // the map header and the six places
    }

    private static Location fix(double lat, double lon) {
        // Fixes default to the GPS provider. Tests that need another provider set it on the
        // result.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private void report(Location fix) {
        // The shadow hands the fix to the registered location listeners. idle() then runs anything
        // they posted to the main thread.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        idle();
    }

    /** The "action" extras of the local broadcasts sent from now on. */
    private List<String> record(String broadcast) {
        final List<String> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver runs on the main thread, so the list fills as the looper is idled.
                actions.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter(broadcast));
        return actions;
    }

    private void openSection(ListView drawer, int position) {
        // The row view is built from the adapter and the position serves as the id. idle() runs
        // the section's fragment transaction.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
    }

    private LandmarksFragment landmarks() {
        // The fragment is looked up anew on each call, since home may recreate it. It is null
        // until the tab is built.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LandmarksFragment) {
                return (LandmarksFragment) fragment;
            }
        }
        return null;
    }

    private View view(int id) { return landmarks().getView().findViewById(id); }

    /** The landmarks list (an empty one while the tab is not built yet). */
    private ListView list() { return landmarks() == null ? new ListView(home) : (ListView) view(R.id.list); }

    /**
     * The map view is always read as the first child of map_holder.
     */
    private MyMapView map() { return (MyMapView) ((ViewGroup) view(R.id.map_holder)).getChildAt(0); }

    @SuppressWarnings("unchecked")
    private ItemizedOverlayWithBubble<ExtendedOverlayItem> markers() {
        // The marker overlay is the one of type ItemizedOverlayWithBubble; null means the map has
        // no markers.
        for (Overlay overlay : map().getOverlays()) {
            if (overlay instanceof ItemizedOverlayWithBubble) {
                return (ItemizedOverlayWithBubble<ExtendedOverlayItem>) overlay;
            }
        }
        return null;
    }

    /** Shows the place's marker in the map's centre and taps it (the marker stands above its point). */
    private void tapMarker(String title) {
        later(1000); // the map ends its moves to the user
        for (int i = 0; i < markers().size(); i++) {
            // The map is centred on the point of the marker whose title matches.
            if (markers().getItem(i).getTitle().equals(title)) map().getController().setCenter(markers().getItem(i).getPoint());
        }
        // The map is drawn once onto an offscreen bitmap of its own size at the new centre, before
        // the touches are dispatched.
        map().draw(new Canvas(Bitmap.createBitmap(map().getWidth(), map().getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // The tap lands 10 pixels above the centre, on the marker's body rather than its point.
        float x = map().getWidth() / 2f, y = map().getHeight() / 2f - 10;
        // A down and an up 50 ms apart at one spot make a tap.
        map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        later(400); // a single tap counts once the double-tap time is over
        // The tapped marker becomes the overlay's bubbled item.
        assertEquals(title, markers().getBubbledItem().getTitle());
    }

    private void assertDetails(String id, String distance) {
        // The details screen gets the place id in POI_ID and the shown distance text in
        // POI_DISTANCE.
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getStringExtra("POI_ID"));
        assertEquals(distance, details.getStringExtra("POI_DISTANCE"));
    }

    private void assertCollapsed() {
        assertFalse(landmarks().getIsMapOn());
        assertEquals(View.VISIBLE, view(R.id.list_holder).getVisibility());
        // Collapsed, the map falls back to the list_map_height dimension and the list is shown
        // again.
        assertEquals(home.getResources().getDimensionPixelSize(R.dimen.list_map_height),
                view(R.id.map_holder).getLayoutParams().height);
    }

    /**
     * The shadow records which drawable resource built the drawable, so icons and backgrounds can
     * be compared by id.
     */
    private static int resId(Drawable drawable) { return shadowOf(drawable).getCreatedFromResId(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Moves the main looper's clock forward by millis and runs every message due within that time.
     * Delays and animations are timed this way.
     */
    private static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
}
