/*
 * Shows the addresses stored in the local database for the category picked in a spinner, sorted
 * nearest first when a location is known. onActivityCreated starts CategoriesTask, whose result
 * becomes the spinner's adapter; each spinner selection then runs LoadAddressTask for that
 * category, and its rows become Address objects handed to AddressesAdapter. While a load runs,
 * showContent swaps the list for a progress bar and back. The last location is read from the host
 * LocationActivity on every resume and shared with the background load. Tapping a row opens
 * AddressDetails, and submitting a search opens SearchActivity.
 */
package hub.mnetalking.com.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.nineoldandroids.animation.ObjectAnimator;

import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.AddressDetails;
import hub.mnetalking.com.activities.LocationActivity;
import hub.mnetalking.com.activities.SearchActivity;
import hub.mnetalking.com.adapters.AddressesAdapter;
import hub.mnetalking.com.helpers.AddressDistanceComparator;
import hub.mnetalking.com.helpers.AddressHelper;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.helpers.GeoHelper;
import hub.mnetalking.com.models.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddressesFragment extends Fragment {

    private Spinner category_spinner;
    private ListView listview;
    private AddressesAdapter addressesAdapter;
    private ProgressBar progressBar;
    private CategoriesTask categoriesTask;
    /**
     * Stays true until the first load finishes while attached. The first load skips hiding the
     * list because onViewCreated has already shown the progress bar without animation.
     */
    private boolean firstLoad = true;
    private LoadAddressTask loadAddressTask;
    /**
     * Written on the main thread in onResume and read by LoadAddressTask in the background; null
     * means distances are not computed and the list keeps the database order.
     */
    private Location currLocation;
    /**
     * Null until CategoriesTask delivers, so the spinner listener must check it before reading
     * items.
     */
    private ArrayAdapter<String> categoryAdapter;

    public static AddressesFragment newInstance(Bundle args) {
        AddressesFragment fragment = new AddressesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AddressesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called
        // and the search item never gets its listener.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be a LocationActivity; any other host throws
        // ClassCastException here.
        currLocation = ((LocationActivity) getActivity()).getLastLocation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.address, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The search item can be absent from the menu, so wiring is skipped rather than failing.
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setQueryHint(getString(R.string.search_addresses));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // An empty query opens nothing, but returning true still marks the submit as
                    // handled.
                    if (!query.equalsIgnoreCase("")) {
                        startSearchActivity(query);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_addresses, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        category_spinner = (Spinner) getView().findViewById(R.id.category_spinner);
        listview = (ListView) getView().findViewById(R.id.listview);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        // The screen starts in the loading state with the list gone, with no fade because nothing
        // is visible yet.
        showContent(false, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        category_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Guards against a selection before categories exist or at a position past the
                // adapter's end.
                if (categoryAdapter != null && categoryAdapter.getCount() > position) {
                    loadAddresses(categoryAdapter.getItem(position));
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // do nothing
            }
        });

        loadCategories();
        // The adapter is created before either task can deliver, because onPostExecute runs later
        // on the main thread.
        addressesAdapter = new AddressesAdapter(getActivity().getApplicationContext());
        listview.setAdapter(addressesAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (addressesAdapter != null && addressesAdapter.getCount() > position) {
                    // Subtracts the list's header views so a tap maps to the matching adapter
                    // item.
                    loadSingleAddress(addressesAdapter.getItem(position - listview.getHeaderViewsCount()));
                }
            }
        });
    }

    private void loadCategories() {
        // An AsyncTask instance runs only once, so each load creates a new task after cancelling
        // the previous one.
        if (categoriesTask != null) {
            categoriesTask.cancel(true);
        }
        categoriesTask = new CategoriesTask();
        categoriesTask.execute();
    }

    private void loadAddresses(String category) {
        // Cancelling the older load keeps a slower result for the previous category from reaching
        // the adapter, since a cancelled task's results are never added.
        if (loadAddressTask != null) {
            loadAddressTask.cancel(true);
        }
        loadAddressTask = new LoadAddressTask();
        loadAddressTask.execute(category);
    }

    private void showContent(final boolean show) {
        showContent(show, true);
    }

    /**
     * Exactly one of the list and the progress bar ends up visible. animate only adds alpha fades;
     * the visibility result is the same either way.
     */
    private void showContent(final boolean show, final boolean animate) {
        if (show) {
            listview.setVisibility(View.VISIBLE);
            if (animate) {
                ObjectAnimator.ofFloat(listview, "alpha", 0f, 1f, 1f).start();
                ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f, 1f).start();
            }
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            if (animate) {
                ObjectAnimator.ofFloat(progressBar, "alpha", 0f, 1f, 1f).start();
                ObjectAnimator.ofFloat(listview, "alpha", 1f, 0f, 1f).start();
            }
            listview.setVisibility(View.GONE);
        }
    }

    private void loadSingleAddress(Address address) {
        Intent i = new Intent(getActivity(), AddressDetails.class);
        Bundle b = new Bundle();
        // AddressDetails receives the whole Address as a Parcelable under the key "address".
        b.putParcelable("address", address);
        i.putExtras(b);
        startActivity(i);
    }

    private void startSearchActivity(String query) {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("SEARCH_TERM", query);
        // The search screen gets the query and a type constant telling it to search addresses.
        intent.putExtra("SEARCH_TYPE", SearchActivity.SEARCH_TYPE_ADDRESS);
        startActivity(intent);
    }

    /**
     * Takes the category as params[0] and returns the addresses in that category, or null on a
     * missing cursor or any exception.
     */
    private class LoadAddressTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list while a reload runs. The first load is skipped because the progress
            // bar is already shown.
            if (!firstLoad) {
                showContent(false);
            }
        }

        @Override
        protected List<Address> doInBackground(String... params) {
            // check if cancelled before start
            if (isCancelled()) {
                return null;
            }

            List<Address> addressList = new ArrayList<>();
            Cursor c = null;

            try {
                c = DataBaseHelper.getInstance(getActivity()).getAddress(params[0]);
                if (c != null) {
                    // Reading starts at the cursor's current position with no moveToFirst, so
                    // getAddress must return it already on the first row. Columns are read by
                    // fixed index 0 to 13, so the query's column order must match these indices.
                    while (!c.isAfterLast()) {
                        Address address = new Address();
                        address.id = c.getLong(0);
                        address.name = c.getString(1);
                        address.category = c.getString(2);
                        address.address = c.getString(3);
                        address.city = c.getString(4);
                        address.description = c.getString(5);
                        address.latitude = c.getDouble(6);
                        address.longitude = c.getDouble(7);
                        address.stars = c.getString(8);
                        // A null photo column stays null; getImages trims the photo.
                        address.photo = c.getString(9);
                        address.photos = AddressHelper.getImages(address);
                        address.phone = c.getString(10);
                        address.mobile = c.getString(11);
                        address.email = c.getString(12);
                        address.website = c.getString(13);
                        addressList.add(address);
                        c.moveToNext();
                    }
                    c.close();
                    // Each address gets its distance from the current location, and the list is
                    // sorted with AddressDistanceComparator before it is returned.
                    if (currLocation != null) {
                        for (Address a : addressList) {
                            a.distance = GeoHelper.getDistanceBetween(currLocation, a.latitude, a.longitude);
                        }
                        Collections.sort(addressList, new AddressDistanceComparator());
                    }
                    return addressList;
                }
            } catch (Exception e) {
                // Any failure, such as a bad column read, yields null; the adapter is then left
                // unchanged and the progress bar stays up.
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);
            // check if fragment is attached and it is not cancelled
            if (isAdded() && !isCancelled()) {
                if (addresses != null) {
                    addressesAdapter.addList(addresses);
                    showContent(true);
                }
                // Set even when addresses is null, so later loads always hide the list first.
                firstLoad = false;
            }
        }
    }

    /**
     * Loads the distinct address category names for the spinner.
     */
    private class CategoriesTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... params) {
            if (!isCancelled()) {
                try {
                    Cursor c = DataBaseHelper.getInstance(getActivity()).getAddressCategories();
                    if (c != null) {
                        // Category names are read from column 0 of the categories cursor.
                        return AddressHelper.getCategoryList(c, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            super.onPostExecute(strings);

            // check if fragment is attached, not cancelled, and categories and spinner are present
            if (isAdded() && !isCancelled() && strings != null && category_spinner != null) {
                categoryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, strings);
                categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                category_spinner.setAdapter(categoryAdapter);
            }
        }
    }
}
