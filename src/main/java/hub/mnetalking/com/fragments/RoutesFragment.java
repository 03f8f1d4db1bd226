/*
 * Lists routes read from the database and opens RouteSingleActivity for the one tapped. The view
 * starts with the progress bar showing. onActivityCreated attaches a RoutesAdapter and runs
 * LoadTask, which fills routeList from a cursor in the background. LoadTask's onPostExecute then
 * gives the list to the adapter and cross-fades from the progress bar to the list.
 */
package hub.mnetalking.com.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.activities.RouteSingleActivity;
import hub.mnetalking.com.adapters.RoutesAdapter;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.models.Route;
import hub.mnetalking.com.models.RouteList;

import java.util.ArrayList;
import java.util.List;

/**
 A simple {@link Fragment} subclass.
 Use the {@link RoutesFragment#newInstance} factory method to
 create an instance of this fragment.
 */
public class RoutesFragment extends Fragment {

    private RoutesAdapter routesAdapter;
    /**
     * Created once in onCreate and filled by LoadTask; the item click listener reads from it.
     */
    private RouteList routeList;

    private ListView list;
    private ProgressBar progress;

    public static RoutesFragment newInstance(Bundle args) {
        RoutesFragment fragment = new RoutesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RoutesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the list in onCreate means it exists before any load task or click handler uses
        // it.
        routeList = new RouteList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_routes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are looked up here because onViewCreated is the first point where they exist.
        list = (ListView) getView().findViewById(R.id.list);
        progress = (ProgressBar) getView().findViewById(R.id.progress);

        // Shows the progress bar straight away, without animation, until the routes arrive.
        showList(false, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        routesAdapter = new RoutesAdapter(getActivity());
        // The adapter must be in place before loadRoutes, since onPostExecute calls setList on it.
        list.setAdapter(routesAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views shift list positions, so they are subtracted to index routeList;
                // with one header, position 1 opens item 0.
                startSingleActivity(routeList.getItem(position - list.getHeaderViewsCount()).getId());
            }
        });

        loadRoutes();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the host's section title to the routes string when the host is a HomeActivity.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).onSectionAttached(getString(R.string.routes));
        }
    }

    /**
     * With animate set, the progress bar and list fade in opposite directions for a cross-fade.
     * Visibility is then set outright, so the end state is the same with or without animation.
     */
    private void showList(boolean show, boolean animate) {
        if (show) {
            if (animate) {
                progress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            progress.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            progress.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    private void showList(boolean show) {
        showList(show, true);
    }

    private void loadRoutes() {
        new LoadTask().execute();
    }

    private void startSingleActivity(String id) {
        Intent routeSingleIntent = new Intent(getActivity(), RouteSingleActivity.class);
        // RouteSingleActivity receives only the route id, under the ROUTE_ID key.
        routeSingleIntent.putExtra("ROUTE_ID", id);
        startActivity(routeSingleIntent);
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {

        private Cursor routesCursor;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (! isCancelled()) {
                try {
                    // Any exception while querying or reading is printed and swallowed; routeList
                    // keeps whatever rows were added before it.
                    routesCursor = DataBaseHelper.getInstance(getActivity()).getRoutes();
                    if(routesCursor != null) {
                        // The cursor is moved to its first row before looping, so reading starts
                        // at the top even if it was positioned elsewhere.
                        routesCursor.moveToFirst();
                        while (!routesCursor.isAfterLast()) {
                            // Each row becomes a Route built from its first three columns, read as
                            // strings.
                            routeList.addItem(new Route(routesCursor.getString(0), routesCursor.getString(1),
                                    routesCursor.getString(2)));
                            routesCursor.moveToNext();
                        }
                        routesCursor.close();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Code to run on the UI thread after the background process completes.
            super.onPostExecute(v);
            // Skips the UI update when the task was cancelled or the fragment is no longer
            // attached, since the adapter and views may then be unusable.
            if (! isCancelled() && isAdded()) {
                routesAdapter.setList(routeList);
                routesAdapter.notifyDataSetChanged();
                showList(true);
            }
        }
    }

}
