/*
 * Robolectric tests of the address details screen. The first test reaches the screen through the
 * addresses tab's first row and follows it into the photo gallery, the street-view tour and the
 * map screen with its marker and user location. The second opens the screen straight from a
 * hand-built Address to check that blank fields hide their rows and that the photo header depends
 * on the photo count.
 */
package hub.mnetalking.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hub.mnetalking.com.activities.AddressDetails;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.activities.MapActivity;
import hub.mnetalking.com.activities.TourActivity;
import hub.mnetalking.com.models.Address;
import hub.mnetalking.com.models.Tour;
import hub.mnetalking.com.ui.MyMapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * One address's details, photos, street view and map.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressDetailsTest extends AppTest {

    /**
     * Builds the details screen straight from an Address in the "address" extra; setup() runs it
     * through create, start and resume without going through the list.
     */
    private static AddressDetails open(Address address) {
        Intent intent = new Intent().putExtra("address", address);
        return Robolectric.buildActivity(AddressDetails.class, intent).setup().get();
    }

    /**
     * isShown is false when the view or any of its ancestors is not visible, so a field whose
     * holder is hidden gives null here rather than its text.
     */
    private static String text(AddressDetails details, int id) {
        View view = details.findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void detailsShowTheAddressItsPhotosStreetViewAndMap() throws Exception {
        HomeActivity home = AddressesTestSteps.openAddressesTab(null, null);
        ListView list = home.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Under Robolectric the row click only records the intent, so the details activity is
        // built from it by hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        final AddressDetails details = Robolectric.buildActivity(AddressDetails.class, intent).setup().get();

        int[] fields = {R.id.address_name, R.id.address_address, R.id.address_phone, R.id.address_mobile,
                R.id.address_email, R.id.address_website, R.id.address_text};
        String[] shown = {"Konoba Ribnica", "Njegoševa 12, Podgorica", "+382 20 123 456", "+382 67 123 456",
                "info@konoba.example", "http://konoba.example", "Local dishes by the river."};
        // fields and shown are parallel arrays, where index i pairs a view id with its expected
        // text; a hidden field would give null and fail on trim.
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], text(details, fields[i]).trim());
        }

        ViewPager photos = details.findViewById(R.id.poi_photos);
        // Two pages, so the photo header is visible; the second test shows it hidden with one
        // photo.
        assertEquals(2, photos.getAdapter().getCount());
        assertTrue(details.findViewById(R.id.poi_photo_title).isShown());
        ImageView photo = photos.getChildAt(0).findViewById(R.id.photo);
        AddressesTestSteps.waitForImage(photo);
        photo.performClick();
        // Idling the main looper lets the work posted by the click run before the gallery's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.poi_gallery_holder).getVisibility());
        ViewPager gallery = details.findViewById(R.id.poi_gallery);
        AddressesTestSteps.waitForImage((ImageView) gallery.getChildAt(0).findViewById(R.id.photo));
        // Back closes the open gallery instead of finishing the activity, as the two asserts below
        // check.
        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, details.findViewById(R.id.poi_gallery_holder).getVisibility());
        assertFalse(details.isFinishing());

        // the tour server knows a tour by the clock tower, 115 m away
        final Menu menu = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu();
        // The item is not checked at once; the test polls with the clock moving until the menu
        // shows it.
        AddressesTestSteps.waitWithClock(() -> menu.findItem(R.id.action_street_view).isVisible());
        menu.performIdentifierAction(R.id.action_street_view, 0);
        Intent tour = shadowOf(details).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        // The id comes from the tour server's reply and travels as the Parcelable "tour" extra.
        assertEquals("101", ((Tour) tour.getParcelableExtra("tour")).id);

        menu.performIdentifierAction(R.id.action_map, 0);
        Intent mapIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());
        ActivityController<MapActivity> mapScreen = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
        MapActivity map = mapScreen.get();
        assertEquals("Konoba Ribnica", map.getSupportActionBar().getTitle());
        MapView mapView = (MapView) ((android.view.ViewGroup) map.findViewById(R.id.map_holder)).getChildAt(0);
        // The loop keeps the last ItemizedOverlayWithBubble found; with none, markers stays null
        // and the size check throws.
        ItemizedOverlayWithBubble<?> markers = null;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ItemizedOverlayWithBubble) {
                markers = (ItemizedOverlayWithBubble<?>) overlay;
            }
        }
        assertEquals(1, markers.size());
        IGeoPoint marker = markers.getItem(0).getPoint();
        // A tolerance of 1e-5 degrees, about a metre, allows for floating-point rounding.
        assertEquals(42.4405, marker.getLatitude(), 1e-5);
        assertEquals(19.2620, marker.getLongitude(), 1e-5);
        assertShownOnMap(mapView, marker);
        // The marker must still be in view after the map screen is paused and resumed.
        mapScreen.pause().resume();
        assertShownOnMap(mapView, marker);

        // a fix inside the map's bounds shows the user on it
        AddressesTestSteps.reportLocation(map, 42.4420, 19.2600);
        // anyMatch finds the location overlay wherever it sits in the overlay list.
        assertTrue(mapView.getOverlays().stream().anyMatch(MyMapLocation.class::isInstance));
        assertShownOnMap(mapView, marker);
    }

    @Test
    public void emptyFieldsAreHiddenAndThePhotoHeaderFollowsThePhotos() throws Exception {
        Address address = new Address();
        address.name = "Apartmani Zlatica";
        address.city = "Podgorica";
        // An empty phone and a whitespace-only email both count as missing; street, website and
        // description are not set at all.
        address.phone = "";
        address.mobile = "+382 68 000 111";
        address.email = "  ";
        address.latitude = 42.46;
        address.longitude = 19.275;
        AddressDetails details = open(address);
        // With a city but no street, the address line is the city alone.
        assertEquals("Podgorica", text(details, R.id.address_address));
        assertEquals("+382 68 000 111", text(details, R.id.address_mobile));
        for (int holder : new int[] {R.id.address_phone_holder, R.id.address_email_holder,
                R.id.address_website_holder, R.id.address_description_holder, R.id.photos_wrapper}) {
            assertEquals(View.GONE, details.findViewById(holder).getVisibility());
        }
        // The spacer is visible here without photos; with one photo below, it is gone.
        assertEquals(View.VISIBLE, details.findViewById(R.id.top_spacer).getVisibility());

        // one photo: the header without its page indicator; no street nor city: no address line
        address.photo = "gorica.png";
        // The same Address object is changed and a fresh screen is opened, so earlier values such
        // as the mobile number stay set.
        address.photos = new String[] {"gorica.png"};
        address.city = null;
        details = open(address);
        assertEquals(View.VISIBLE, details.findViewById(R.id.photos_wrapper).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.poi_photo_title).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.top_spacer).getVisibility());
        assertEquals(null, text(details, R.id.address_address));
    }
}
