/*
 * Shows places read from the database both as a list and as markers on the map that
 * MapListFragment supplies. onActivityCreated binds a PlacesAdapter and starts LoadPlacesTask,
 * which fills placeList from a database cursor on a background thread. Its onPostExecute then
 * gives the list to the adapter, updates distances and sorts by distance when a current location
 * is known, draws the markers and reveals the list. Tapping a list row, or the more-info action in
 * a marker's bubble, opens DetailsActivity with the place id and its formatted distance.
 */
package hub.mnetalking.com.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;

import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.DetailsActivity;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.adapters.PlacesAdapter;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.helpers.DistanceComparator;
import hub.mnetalking.com.helpers.GeoHelper;
import hub.mnetalking.com.models.Place;
import hub.mnetalking.com.models.PlaceList;
import hub.mnetalking.com.ui.CustomInfoWindow;
import hub.mnetalking.com.ui.MarkerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class LandmarksFragment extends MapListFragment {

    /**
     * Only the latest load is kept here, so loadPlaces and onDestroyView can cancel it.
     */
    private LoadPlacesTask loadPlacesTask;

    private Cursor placesCursor;
    private PlaceList placeList;
    private PlacesAdapter placesAdapter;

    private ItemizedOverlayWithBubble<ExtendedOverlayItem> placesLocatonOverlay;
    /**
     * Links each overlay item back to the Place it was built from, so the bubble callback can
     * recover the Place's id and distance.
     */
    private HashMap<ExtendedOverlayItem, Place> markerMap;

    /**
     * Filled in onCreate; its density is used to scale the text markers drawn for each place.
     */
    private DisplayMetrics displayMetrics;

    public static LandmarksFragment newInstance(Bundle args) {
        LandmarksFragment fragment = new LandmarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public LandmarksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placeList = new PlaceList();
        markerMap = new HashMap<>();
        displayMetrics = new DisplayMetrics();
        // The metrics must be read before addMapItems runs, because marker size depends on
        // displayMetrics.density.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        placesAdapter = new PlacesAdapter(getActivity());

        list.setAdapter(placesAdapter);

        // The adapter must be attached before loading, since onPostExecute calls setList on it.
        loadPlaces();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).onSectionAttached(getString(R.string.app_name));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroy closes the cursor and stops the adapter's image downloader, which otherwise
        // outlive the fragment.
        if (placesCursor != null)
            placesCursor.close();

        if (placesAdapter != null)
            placesAdapter.closeImageDownloader();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The task is cancelled with the views, and onPostExecute skips its UI work once
        // cancelled, so it never touches a list or map that is gone.
        if (loadPlacesTask != null)
            loadPlacesTask.cancel(true);
    }

    private void loadPlaces() {
        // Cancel any running load before starting another, so only one task posts results.
        if (loadPlacesTask != null)
            loadPlacesTask.cancel(true);

        loadPlacesTask = new LoadPlacesTask();
        loadPlacesTask.execute();
    }

    @Override
    public void onListItemClicked(int position) {
        super.onListItemClicked(position);
        // List positions count header views, so they are shifted to index placeList; with one
        // header, position 1 maps to item 0.
        startDetailActivity(placeList.getItem(position - list.getHeaderViewsCount()).getId(),
                GeoHelper.getDistanceFormated(placeList.getItem(position - list.getHeaderViewsCount()).getDistance()));
    }

    private void startDetailActivity(String id, String distance) {
        Intent detailsIntent = new Intent(getActivity(), DetailsActivity.class);
        // DetailsActivity receives the place id and a distance already formatted for display,
        // under the keys POI_ID and POI_DISTANCE.
        detailsIntent.putExtra("POI_ID", id);
        detailsIntent.putExtra("POI_DISTANCE", distance);
        startActivity(detailsIntent);
    }
    
    
    /**
     adds GeoPoints markers to the map
     */
    private void addMapItems(PlaceList _placeList) {
        ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();
        ExtendedOverlayItem placeOverlayItem;
        GeoPoint pointItem;
        
        // The previous overlay is emptied and taken off the map first, so reloading replaces the
        // markers instead of stacking a second layer.
        if (placesLocatonOverlay != null) {
            placesLocatonOverlay.removeAllItems();
            myOpenMapView.getOverlays().remove(placesLocatonOverlay);
        }
        
        // Cleared with the overlay so the map never holds items from an earlier load.
        if (markerMap != null)
            markerMap.clear();

        for (int i=0; i<_placeList.getItemCount(); i ++) {
            pointItem = new GeoPoint(_placeList.getItem(i).getLatitude(), _placeList.getItem(i).getLongitude());

            placeOverlayItem = new ExtendedOverlayItem(_placeList.getItem(i).getName(), _placeList.getItem(i).getDescription(), pointItem, getActivity());
            // Anchors the marker at its bottom centre, so the place's coordinate sits under the
            // marker's tip.
            placeOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

            // Each marker is a text bitmap built from the place id, sized by the screen density.
            BitmapDrawable marker = MarkerHelper.getTextMarker(getActivity(), displayMetrics.density, _placeList.getItem(i).getId());

            placeOverlayItem.setMarker(marker);

            items.add(placeOverlayItem);
            
            markerMap.put(placeOverlayItem, _placeList.getItem(i));
        }
        
        CustomInfoWindow infoWindow = new CustomInfoWindow(myOpenMapView);
        infoWindow.setOnMoreInfoClickedListener(new CustomInfoWindow.OnMoreInfoClickedListener() {
            @Override
            public void OnMoreInfoClicked() {
                // getBubbledItem gives the item whose bubble is open, and markerMap turns it back
                // into its Place.
                startDetailActivity(markerMap.get(placesLocatonOverlay.getBubbledItem()).getId(),
                        GeoHelper.getDistanceFormated(markerMap.get(placesLocatonOverlay.getBubbledItem()).getDistance()));
            }
        });

        // All items share one CustomInfoWindow, and the overlay is added after markerMap is filled
        // so every bubble click can be resolved.
        placesLocatonOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(getActivity(), items, myOpenMapView, infoWindow);
        myOpenMapView.getOverlays().add(placesLocatonOverlay);
    }

    private class LoadPlacesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (! isCancelled()) {
                // The query runs off the UI thread; a null cursor leaves placeList unchanged.
                placesCursor = DataBaseHelper.getInstance(getActivity()).getPlaces();
                if(placesCursor != null) {
                    // Each row becomes a Place: columns 0, 3 and 4 are read as strings, 1 and 2 as
                    // floats, 5 as a double and 6 as a string.
                    while (!placesCursor.isAfterLast()) {
                        placeList.addItem(
                                new Place(placesCursor.getString(0), placesCursor.getString(3),
                                        placesCursor.getString(4), placesCursor.getFloat(1),
                                        placesCursor.getFloat(2), placesCursor.getDouble(5),
                                        placesCursor.getString(6)));
                        placesCursor.moveToNext();
                    }
                    placesCursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) { // Code to run on the UI thread after the background process completes.
            super.onPostExecute(v);

            // isAdded makes sure the fragment is still attached before it touches the adapter and
            // the map.
            if (! isCancelled() && isAdded()) {
                placesAdapter.setList(placeList);
                placesAdapter.notifyDataSetChanged();
                // Without a known location the list keeps the database order; with one, distances
                // are refreshed and then sorted with DistanceComparator.
                if (currLocation != null) {
                    placesAdapter.updateDistance(currLocation);
                    Collections.sort(placeList.getList(), new DistanceComparator());
                }
                // The markers are drawn from the same list the adapter shows, and the list is only
                // revealed after that.
                addMapItems(placeList);
                showList(true);
            }

        }
    }
}
