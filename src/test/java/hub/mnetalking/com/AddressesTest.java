/*
 * Robolectric tests of the addresses tab, the addresses search and the AddressHelper rules behind
 * them. The UI tests open the tab through AddressesTestSteps, with or without a GPS fix, and check
 * the category spinner, row order, distances and thumbnails, and the details intent a row starts.
 * The search test follows a query from the tab's search item into SearchActivity and on to a
 * details intent. The last three tests call AddressHelper directly for category levels, photo-name
 * splitting and joining the full address.
 */
package hub.mnetalking.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hub.mnetalking.com.activities.AddressDetails;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.activities.SearchActivity;
import hub.mnetalking.com.helpers.AddressHelper;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.models.Address;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The addresses tab and the addresses search, and the address rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest extends AppTest {

    /**
     * Collects the Address names from position from to the end; the search test passes 1 because
     * its first result is at position 1.
     */
    private static String[] names(ListView list, int from) {
        String[] names = new String[list.getCount() - from];
        for (int i = from; i < list.getCount(); i++) {
            names[i - from] = ((Address) list.getItemAtPosition(i)).name;
        }
        return names;
    }

    @Test
    public void theTabListsACategoryNearestFirstWithThumbnailsAndARowOpensItsDetails() throws Exception {
        HomeActivity home = AddressesTestSteps.openAddressesTab(42.4470, 19.2560);
        Spinner spinner = home.findViewById(R.id.category_spinner);
        // Two entries, the level-0 parts of the category paths.
        assertEquals(2, spinner.getCount());
        assertEquals("Hrana", spinner.getItemAtPosition(0));
        assertEquals("Smještaj", spinner.getItemAtPosition(1));
        ListView list = home.findViewById(R.id.listview);
        // With the fix at 42.4470, 19.2560, rows come nearest first.
        assertArrayEquals(new String[] {"Restoran Gorica", "Konoba Ribnica", "Kafić Sahat"}, names(list, 0));

        View row = list.getChildAt(0);
        // The distance is whole metres followed by "m".
        assertEquals("111m", ((TextView) row.findViewById(R.id.address_distance)).getText().toString());
        // its file name has a space, sent as %20
        AddressesTestSteps.waitForImage((ImageView) list.getChildAt(2).findViewById(R.id.address_img));

        list.performItemClick(row, 0, 0);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(AddressDetails.class.getName(), details.getComponent().getClassName());
        // The clicked row's Address travels as the Parcelable "address" extra.
        assertEquals("Restoran Gorica", ((Address) details.getParcelableExtra("address")).name);
    }

    @Test
    public void theSearchOpensTheMatchingAddressesAndARowOpensItsDetails() throws Exception {
        HomeActivity home = AddressesTestSteps.openAddressesTab(null, null);
        MenuItem item = shadowOf(home).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        // Idling lets the expanded SearchView settle before the query is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) item.getActionView()).setQuery("Hotel", true);
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The addresses tab sends SEARCH_TYPE 2; the 0 passed here is only the fallback for a
        // missing extra.
        assertEquals(2, search.getIntExtra("SEARCH_TYPE", 0));

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        final ListView list = activity.findViewById(R.id.list);
        // Results load asynchronously, so the test waits until there is more than the first row.
        waitFor(() -> list.getAdapter() != null && list.getCount() > 1);
        assertEquals("2 results for", ((TextView) activity.findViewById(R.id.search_result)).getText().toString());
        assertArrayEquals(new String[] {"Hotel Morača", "Hotel Centar"}, names(list, 1));

        // Position 1 is the first result, the same row names(list, 1) starts at.
        shadowOf(list).performItemClick(1);
        Address address = shadowOf(activity).getNextStartedActivity().getParcelableExtra("address");
        assertEquals("Hotel Morača", address.name);
        assertArrayEquals(new String[] {"hotel-moraca-1.png", "hotel-moraca-2.png", "hotel-moraca-3.png"}, address.photos);
    }

    @Test
    public void withoutALocationAnotherCategoryKeepsDatabaseOrderWithoutDistances() throws Exception {
        HomeActivity home = AddressesTestSteps.openAddressesTab(null, null);
        Spinner spinner = home.findViewById(R.id.category_spinner);
        final ListView list = home.findViewById(R.id.listview);
        spinner.setSelection(1);
        // Selecting the second category reloads the list, so the test waits for three visible
        // rows.
        waitFor(() -> list.getCount() == 3 && list.getVisibility() == View.VISIBLE);
        // the prefix "Smještaj" takes both of its subcategories, in database order
        assertArrayEquals(new String[] {"Hotel Morača", "Hotel Centar", "Apartmani Zlatica"}, names(list, 0));
        View noPhoto = list.getChildAt(2);
        // The third row has no photo and, with no location, no distance; both views are GONE
        // rather than left empty.
        assertEquals(View.GONE, noPhoto.findViewById(R.id.address_img).getVisibility());
        assertEquals(View.GONE, noPhoto.findViewById(R.id.address_distance).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.address_img).getVisibility());
    }

    @Test
    public void categoriesAreReadAtTheAskedLevel() throws Exception {
        // Levels are separated by "›": level 0 is the first part and level 1 the second, while a
        // level past the end or a null path gives null.
        assertEquals("Hrana", AddressHelper.getCategory("Hrana›Restorani", 0));
        assertEquals("Restorani", AddressHelper.getCategory("Hrana›Restorani", 1));
        assertNull(AddressHelper.getCategory("Hrana›Restorani", 2));
        assertNull(AddressHelper.getCategory(null, 0));

        installCityDatabase("en");
        Cursor cursor = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAddressCategories();
        // Level 1 of each row of the category cursor, and the helper closes the cursor itself, as
        // the next line checks.
        assertEquals(Arrays.asList("Kafići", "Restorani", "Apartmani", "Hoteli"), AddressHelper.getCategoryList(cursor, 1));
        assertTrue(cursor.isClosed());
    }

    @Test
    public void photoNamesAreTrimmedSplitAndEncoded() {
        Address address = new Address();
        address.photo = " a.jpg;;b c.jpg ; Kafić.png";
        // The field splits at ";" into four parts, each trimmed: the empty middle part stays "",
        // the space becomes %20 and ć becomes its percent-encoded UTF-8 bytes.
        assertArrayEquals(new String[] {"a.jpg", "", "b%20c.jpg", "Kafi%C4%87.png"}, AddressHelper.getImages(address));
        // getImages leaves the photo field itself unchanged.
        assertEquals("a.jpg;;b c.jpg ; Kafić.png", address.photo);
        // Null, empty, blank, or a lone separator with spaces all give null rather than an empty
        // array.
        for (String none : new String[] {null, "", "   ", " ; "}) {
            address.photo = none;
            assertNull(none, AddressHelper.getImages(address));
        }
    }

    @Test
    public void theFullAddressJoinsStreetAndCity() {
        Address address = new Address();
        // With neither street nor city the result is an empty string, not null; ", " appears only
        // when both parts are present.
        assertEquals("", AddressHelper.getFullAddress(address));
        address.city = "Podgorica";
        assertEquals("Podgorica", AddressHelper.getFullAddress(address));
        address.address = "Slobode 5";
        assertEquals("Slobode 5, Podgorica", AddressHelper.getFullAddress(address));
        // An empty city counts as missing, so no trailing comma is added.
        address.city = "";
        assertEquals("Slobode 5", AddressHelper.getFullAddress(address));
    }
}
