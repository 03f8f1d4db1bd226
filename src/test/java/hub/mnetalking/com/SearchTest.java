/*
 * Tests landmark search. A query submitted in a search view starts or refreshes SearchActivity,
 * which lists matching places nearest first when a last known location is set and in database
 * order otherwise. An empty or missing term makes it finish with an error toast. Helpers expand
 * the search item, find its SearchView by walking the view tree, and build the search activity,
 * waiting until its progress view is gone. Others read the result ids and header text back from
 * the list.
 */
package hub.mnetalking.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hub.mnetalking.com.activities.DetailsActivity;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.activities.SearchActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Landmark search (SearchActivity type 1) from the map's search view.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    /** Expands the activity's search item and submits the query in its SearchView. */
    private static void submit(android.app.Activity activity, String query) throws Exception {
        // The menu item's view exists only once the options menu is built. After the click, the
        // main looper is idled so the expanded SearchView is in the hierarchy before setQuery
        // submits the query (true).
        waitFor(() -> activity.findViewById(R.id.action_search) != null);
        activity.findViewById(R.id.action_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        searchView(activity.getWindow().getDecorView()).setQuery(query, true);
    }

    /**
     * Depth-first walk of the view tree that returns the first SearchView met, or null if there is
     * none. Views that are not groups end the loop at once.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SearchActivity search(Intent intent) throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // A finishing activity is not waited on. Otherwise the results count as ready once the
        // progress view is GONE.
        if (!search.isFinishing()) {
            waitFor(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        }
        return search;
    }

    /** The place ids of the result rows, header excluded. */
    private static List<String> ids(SearchActivity search) {
        ListView list = search.findViewById(R.id.list);
        List<String> ids = new ArrayList<>();
        // Starting at getHeaderViewsCount skips the header rows; each row view is created anew and
        // its place_id text read.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ids.add(((TextView) row.findViewById(R.id.place_id)).getText().toString());
        }
        return ids;
    }

    private static String header(SearchActivity search) {
        // Joins the result count text and the term with " / ", for example "5 results for / a".
        return ((TextView) search.findViewById(R.id.search_result)).getText() + " / "
                + ((TextView) search.findViewById(R.id.search_term)).getText();
    }

    @Test
    public void mapSearchListsMatchingPlacesNearestFirst() throws Exception {
        installCityDatabase("en");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        submit(home, "a");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        // the user stands on Gorica hill (place 6)
        Location here = new Location("gps");
        here.setLatitude(42.4489);
        here.setLongitude(19.2566);
        // The location is set after the intent is recorded but before SearchActivity is built, so
        // the ordering uses it.
        MneTalking.setLastKnownLocation(here);
        SearchActivity search = search(intent);
        assertEquals("5 results for / a", header(search));
        // The same five places come back as 1, 3, 4, 5, 6 when no location is set; see the next
        // test.
        assertEquals(Arrays.asList("6", "5", "1", "3", "4"), ids(search));

        // a new query from its own search view replaces the results
        submit(search, "most");
        // The header is polled until it names the new term, since the replacement results arrive
        // later.
        waitFor(() -> header(search).endsWith("/ most"));
        assertEquals("1 results for / most", header(search));
        assertEquals(Arrays.asList("2"), ids(search));

        ListView list = search.findViewById(R.id.list);
        // Position 1 is the first result after the single header row. The distance extra is the
        // formatted distance from the location set above.
        list.performItemClick(null, 1, 0);
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2", details.getStringExtra("POI_ID"));
        assertEquals("945m", details.getStringExtra("POI_DISTANCE"));
    }

    @Test
    public void withoutALocationResultsKeepTheDatabaseOrder() throws Exception {
        installCityDatabase("en");
        SearchActivity search = search(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("SEARCH_TERM", "a").putExtra("SEARCH_TYPE", SearchActivity.SEARCH_TYPE_LANDMARK));
        assertEquals(Arrays.asList("1", "3", "4", "5", "6"), ids(search));
    }

    @Test
    public void anEmptyOrMissingTermShowsTheErrorAndFinishes() throws Exception {
        String error = RuntimeEnvironment.getApplication().getString(R.string.common_error);
        // Covers both an empty string and a null extra.
        for (String term : new String[] {"", null}) {
            ShadowToast.reset();
            SearchActivity search = search(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                    .putExtra("SEARCH_TERM", term).putExtra("SEARCH_TYPE", SearchActivity.SEARCH_TYPE_LANDMARK));
            assertTrue(search.isFinishing());
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        }
    }
}
