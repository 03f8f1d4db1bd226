/*
 * Shows the results of one search, for landmarks or addresses, chosen by an integer type extra in
 * the launching intent; the term comes from a string extra. onCreate builds the adapter and click
 * handler for that type and starts a background task. The task queries the shared database helper,
 * turns cursor rows into models and, if a location is known, computes distances and sorts by them.
 * On the main thread the results are bound to the list, the header shows the count and term, and
 * the progress view gives way to the list. The action-bar search view reruns the same kind of task
 * with a new term, since the type is set only once.
 */
package hub.mnetalking.com.activities;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.adapters.AddressesAdapter;
import hub.mnetalking.com.adapters.PlacesSimpleAdapter;
import hub.mnetalking.com.helpers.AddressDistanceComparator;
import hub.mnetalking.com.helpers.AddressHelper;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.helpers.DistanceComparator;
import hub.mnetalking.com.helpers.GeoHelper;
import hub.mnetalking.com.models.Address;
import hub.mnetalking.com.models.Place;
import hub.mnetalking.com.models.PlaceList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity {

    /**
     * Created only for the landmark type and null otherwise; the same holds for addressesAdapter
     * with the address type.
     */
    private PlacesSimpleAdapter placesAdapter;
    private AddressesAdapter addressesAdapter;
    private ListView list;
    private View progress, search_header;
    private TextView search_result, search_term;
    private String searchTerm;
    /**
     * Read once at creation and may be null, in which case results keep the cursor's order and no
     * distances are computed.
     */
    private Location currLocation;
    /**
     * Defaults to 0 when the extra is missing, which matches neither constant, so no adapter,
     * click handler or task is created for that screen.
     */
    private int search_type;

    public static final int SEARCH_TYPE_LANDMARK = 1;
    public static final int SEARCH_TYPE_ADDRESS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getSupportActionBar().setIcon(R.drawable.ab_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currLocation = MneTalking.getLastKnownLocation();

        list = (ListView)findViewById(R.id.list);

        // Any exception while reading the extras or wiring an adapter ends the screen with the
        // same error toast as an empty term.
        try {
            searchTerm = getIntent().getStringExtra("SEARCH_TERM");
            search_type = getIntent().getIntExtra("SEARCH_TYPE", 0);

            // A missing or empty term closes the screen at once; the code below still runs,
            // because finish() does not return from onCreate.
            if(searchTerm != null && !searchTerm.equalsIgnoreCase("")) {
                if(search_type == SEARCH_TYPE_LANDMARK) {
                    this.placesAdapter = new PlacesSimpleAdapter(getApplicationContext());

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The header is list position 0, so the position is shifted by the
                            // header count; with one header, a click at position 3 opens adapter
                            // item 2.
                            startDetailActivity(placesAdapter.getItem(i - list.getHeaderViewsCount()).getId(), GeoHelper.getDistanceFormated(placesAdapter.getItem(i - list.getHeaderViewsCount()).getDistance()));
                        }
                    });

                    // The task starts before the progress and header views are looked up below.
                    // This works because onPostExecute is posted to the main thread and cannot run
                    // until onCreate returns.
                    new LoadPlacesTask().execute(searchTerm);
                } else if(search_type == SEARCH_TYPE_ADDRESS) {
                    this.addressesAdapter = new AddressesAdapter(getApplicationContext());

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            startDetailAddressActivity(addressesAdapter.getItem(i - list.getHeaderViewsCount()));
                        }
                    });

                    new LoadAddressTask().execute(searchTerm);
                }
            } else {
                finish();
                Toast.makeText(SearchActivity.this, getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            Toast.makeText(SearchActivity.this, getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
        }

        progress = findViewById(R.id.progress);
        // The header is inflated without a parent and attached to the list two lines below.
        search_header = getLayoutInflater().inflate(R.layout.search_header, null);

        search_result = (TextView)search_header.findViewById(R.id.search_result);
        search_term = (TextView)search_header.findViewById(R.id.search_term);
        // Added as non-selectable, so the header never reaches the item click listeners above.
        list.addHeaderView(search_header, null, false);

        // Starts with the progress view showing and the list hidden, without a fade, until the
        // first task delivers results.
        showListNoAnimate(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The hint and listener are set again each time the menu is prepared, which replaces the
        // previous listener with an equivalent one.
        final MenuItem searchMenuItem = menu.findItem( R.id.action_search );

        if ( searchMenuItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setQueryHint(getString(R.string.title_search));
            searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // An empty submit starts no search, but returning true still marks the submit
                    // as handled so the search view takes no default action.
                    if (!query.equalsIgnoreCase("")) {
                        searchTerm = query;
                        // Hides the current results behind the progress view before the new task
                        // starts.
                        showList(false);
                        if(search_type == SEARCH_TYPE_LANDMARK) {
                            new LoadPlacesTask().execute(searchTerm);
                        } else if(search_type == SEARCH_TYPE_ADDRESS) {
                            new LoadAddressTask().execute(searchTerm);
                        }
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Returning false leaves typing to the search view's default handling;
                    // searches start only on submit.
                    return false;
                }

            } );
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared database helper instance once this screen is destroyed.
        DataBaseHelper.getInstance(this).close();
    }

    private void startDetailActivity(String id, String distance) {
        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putExtra("POI_ID", id);
        intent.putExtra("POI_DISTANCE", distance);

        startActivity(intent);
    }

    private void startDetailAddressActivity(Address address) {
        Intent i = new Intent(this, AddressDetails.class);
        Bundle b = new Bundle();
        // putParcelable requires Address to implement Parcelable; the details screen gets the
        // whole object, not an id.
        b.putParcelable("address", address);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Visibility is switched right after the animators start, so the view being hidden vanishes at
     * once. Each progress animation ends at alpha 1, so the progress view is opaque the next time
     * it is shown.
     */
    private void showList(boolean isShown, boolean animate) {

        if(isShown) {
            list.setVisibility(View.VISIBLE);

            if(animate) {
                ObjectAnimator.ofFloat(list, "alpha",0f, 1f, 1f).start();
                ObjectAnimator.ofFloat(progress, "alpha", 1f, 0f, 1f).start();
            }

            progress.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.VISIBLE);

            if(animate) {
                ObjectAnimator.ofFloat(list, "alpha", 1f, 0f, 1f).start();
                ObjectAnimator.ofFloat(progress, "alpha", 0f, 1f, 1f).start();
            }

            list.setVisibility(View.GONE);
        }
    }

    private void showList(boolean isShown) {
        showList(isShown, true);
    }

    private void showListNoAnimate(boolean isShown) {
        showList(isShown, false);
    }

    private class LoadPlacesTask extends AsyncTask<String, Void, PlaceList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread inside execute(), before the query, so old results are
            // cleared as the progress view appears.
            placesAdapter.clearList();
        }

        @Override
        protected PlaceList doInBackground(String... args) {
            // A task cancelled before its background step runs does no query.
            if(isCancelled())
                return null;

            PlaceList result = null;

            try {
                // The loop reads from the cursor's current row without moving to the first, so
                // searchPlaces must return a cursor already on its first row, or past the last row
                // when empty.
                Cursor c = DataBaseHelper.getInstance(SearchActivity.this).searchPlaces(args[0]);
                result = new PlaceList();

                if(c != null) {
                    while (!c.isAfterLast()) {
                        // Columns are read by index, so the query's column order must match: 0, 3
                        // and 4 as strings, 1 and 2 as floats, 5 as a double.
                        Place tmp = new Place(c.getString(0), c.getString(3), c.getString(4), c.getFloat(1), c.getFloat(2), c.getDouble(5));

                        result.addItem(tmp);

                        c.moveToNext();
                    }
                    c.close();
                }

                if(currLocation!=null) {
                    result.updateDistances(currLocation);
                    Collections.sort(result.getList(), new DistanceComparator());
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(PlaceList result) {
            super.onPostExecute(result);

            // Skips binding when the task was cancelled, the activity is closing, or the query
            // failed.
            if(!isCancelled() && !isFinishing() && result != null) {

                placesAdapter.setList(result);
                // The adapter is set again on every search, which is harmless because it is the
                // same instance each time.
                list.setAdapter(placesAdapter);
                placesAdapter.notifyDataSetChanged();

                // For 5 results this shows "5 " followed by the search_sufix string, and the term
                // below it.
                search_result.setText(result.getItemCount()+" "+getResources().getString(R.string.search_sufix));
                search_term.setText(searchTerm);

                showList(true);
            }
        }
    }

    private class LoadAddressTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // addList clears the adapter before adding the items, so passing an empty list empties
            // it before the query runs.
            addressesAdapter.addList(new ArrayList<Address>());
        }

        @Override
        protected List<Address> doInBackground(String... args) {
            if(isCancelled())
                return null;

            List<Address> result = null;

            try {
                // Like searchPlaces, searchAddress must return a cursor already positioned on its
                // first row.
                Cursor c = DataBaseHelper.getInstance(SearchActivity.this).searchAddress(args[0]);
                result = new ArrayList<Address>();

                if(c != null) {
                    while (!c.isAfterLast()) {
                        Address tmp = new Address();

                        // Columns 0 to 13 map to fields in this fixed order, so the query's column
                        // order must match.
                        tmp.id = c.getLong(0);
                        tmp.name = c.getString(1);
                        tmp.category = c.getString(2);
                        tmp.address = c.getString(3);
                        tmp.city = c.getString(4);
                        tmp.description = c.getString(5);
                        tmp.latitude = c.getDouble(6);
                        tmp.longitude = c.getDouble(7);
                        tmp.stars = c.getString(8);
                        tmp.photo = c.getString(9);
                        // Called after id through photo are filled in, so the helper sees those
                        // fields but not phone or the contact fields after it.
                        tmp.photos = AddressHelper.getImages(tmp);
                        tmp.phone = c.getString(10);
                        tmp.mobile = c.getString(11);
                        tmp.email = c.getString(12);
                        tmp.website = c.getString(13);

                        result.add(tmp);

                        c.moveToNext();
                    }
                    c.close();
                }

                if(currLocation!=null) {

                    for(Address a : result)
                        a.distance = GeoHelper.getDistanceBetween(currLocation, a.latitude, a.longitude);

                    Collections.sort(result, new AddressDistanceComparator());
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            super.onPostExecute(result);

            if(!isFinishing() && !isCancelled() && result != null) {

                addressesAdapter.addList(result);
                list.setAdapter(addressesAdapter);
                addressesAdapter.notifyDataSetChanged();

                search_result.setText(result.size() + " " + getResources().getString(R.string.search_sufix));
                search_term.setText(searchTerm);

                showList(true);
            }
        }
    }

}
