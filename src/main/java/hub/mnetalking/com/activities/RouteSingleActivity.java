package hub.mnetalking.com.activities;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.adapters.PlacesAdapter;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.helpers.GeoHelper;
import hub.mnetalking.com.models.Place;
import hub.mnetalking.com.models.PlaceList;

import java.util.HashMap;

/**
 * One route from the "ROUTE_ID" extra: its name as the title, its description above the list, and
 * its places numbered in route order. A place row opens DetailsActivity.
 */
public class RouteSingleActivity extends BaseActivity {

    private ListView list;
    private TextView routeDescription;
    private PlacesAdapter placesAdapter;
    private PlaceList placeList;
    private LoadRouteTask loadRouteTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String routeId = getIntent().getStringExtra("ROUTE_ID");

        setContentView(R.layout.activity_route_single);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        list = (ListView) findViewById(R.id.list);
        View header = getLayoutInflater().inflate(R.layout.activity_route_single_header, list, false);
        routeDescription = (TextView) header.findViewById(R.id.route_description);
        list.addHeaderView(header, null, false);

        placeList = new PlaceList();
        placesAdapter = new PlacesAdapter(this, true);
        list.setAdapter(placesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows count in position, so they are subtracted to index placeList.
                Place place = placeList.getItem(position - list.getHeaderViewsCount());
                startDetailActivity(place.getId(), GeoHelper.getDistanceFormated(place.getDistance()));
            }
        });

        loadRouteTask = new LoadRouteTask();
        loadRouteTask.execute(routeId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadRouteTask != null)
            loadRouteTask.cancel(true);
        placesAdapter.closeImageDownloader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startDetailActivity(String id, String distance) {
        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putExtra("POI_ID", id);
        intent.putExtra("POI_DISTANCE", distance);
        startActivity(intent);
    }

    private class LoadRouteTask extends AsyncTask<String, Void, PlaceList> {

        private String name;
        private String description;

        @Override
        protected PlaceList doInBackground(String... args) {
            if (isCancelled())
                return null;

            PlaceList result = new PlaceList();
            try {
                Cursor route = DataBaseHelper.getInstance(RouteSingleActivity.this).getRouteSingle(args[0]);
                name = route.getString(1);
                description = route.getString(2);
                String pois = route.getString(4);
                route.close();

                // The query gives the places in no set order; they are put in the order of pois.
                HashMap<String, Place> places = new HashMap<>();
                Cursor c = DataBaseHelper.getInstance(RouteSingleActivity.this).getRoutePlaces(pois);
                while (!c.isAfterLast()) {
                    places.put(c.getString(0), new Place(c.getString(0), c.getString(3), c.getString(4),
                            c.getFloat(1), c.getFloat(2), c.getDouble(5), c.getString(6)));
                    c.moveToNext();
                }
                c.close();

                for (String id : pois.split(",")) {
                    if (places.containsKey(id)) {
                        result.addItem(places.get(id));
                    }
                }

                Location location = MneTalking.getLastKnownLocation();
                if (location != null) {
                    result.updateDistances(location);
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
            if (!isCancelled() && !isFinishing() && result != null) {
                getSupportActionBar().setTitle(name);
                if (description != null) {
                    routeDescription.setText(Html.fromHtml(description));
                }
                placeList = result;
                placesAdapter.setList(placeList);
            }
        }
    }
}
