package hub.mnetalking.com.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.adapters.HomeAdapter;
import hub.mnetalking.com.adapters.NavigationAdapter;
import hub.mnetalking.com.fragments.RoutesFragment;
import hub.mnetalking.com.fragments.SettingsFragment;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.models.Tour;

/**
 * The launcher. Without a city database it hands over to DownloadActivity. Otherwise it shows the
 * drawer sections: home (the landmarks, contest and addresses tabs), settings and routes. Tour
 * lookups from BaseActivity.loadTour are passed on as TOUR_UPDATE broadcasts.
 */
public class HomeActivity extends LocationActivity {

    private static final int SECTION_HOME = 0;
    private static final int SECTION_SETTINGS = 1;
    private static final int SECTION_ROUTES = 2;
    private static final String STATE_SECTION = "section";

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private ViewPager pager;
    private FrameLayout container;
    private int section = SECTION_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!DataBaseHelper.getInstance(this).checkDataBase()) {
            startActivity(new Intent(this, DownloadActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_home);

        pager = (ViewPager) findViewById(R.id.pager);
        container = (FrameLayout) findViewById(R.id.container);
        pager.setAdapter(new HomeAdapter(this, getSupportFragmentManager()));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new NavigationAdapter(this));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSection(position);
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (savedInstanceState == null) {
            selectSection(SECTION_HOME);
        } else {
            // The section's fragment is restored by the fragment manager; only the views follow.
            showSection(savedInstanceState.getInt(STATE_SECTION, SECTION_HOME));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SECTION, section);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the section fragments when they are shown.
     */
    public void onSectionAttached(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Opens a drawer position: 0 home (the tabs), 1 settings, 2 routes (both in the container).
     */
    private void selectSection(int position) {
        if (position == SECTION_SETTINGS) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SettingsFragment.newInstance(new Bundle())).commit();
        } else if (position == SECTION_ROUTES) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, RoutesFragment.newInstance(new Bundle())).commit();
        } else {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            if (current != null) {
                getSupportFragmentManager().beginTransaction().remove(current).commit();
            }
            onSectionAttached(getString(R.string.app_name));
        }
        showSection(position);
        drawerLayout.closeDrawer(drawerList);
    }

    private void showSection(int position) {
        section = position;
        drawerList.setItemChecked(position, true);
        // The tabs live only while home is shown: kept under another section, their fragments
        // would stay resumed there (title, options menu, location and tour updates).
        if (position != SECTION_HOME) {
            pager.setAdapter(null);
        } else if (pager.getAdapter() == null) {
            pager.setAdapter(new HomeAdapter(this, getSupportFragmentManager()));
        }
        pager.setVisibility(position == SECTION_HOME ? View.VISIBLE : View.GONE);
        container.setVisibility(position == SECTION_HOME ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onTourLoadStart() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MneTalking.TOUR_UPDATE)
                .putExtra("action", MneTalking.TOUR_ACTION_START));
    }

    @Override
    public void onTourLoad(Tour tour) {
        // Tour is Serializable too; the cast sends it as the parcelable extra the receiver reads.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MneTalking.TOUR_UPDATE)
                .putExtra("action", MneTalking.TOUR_ACTION_FINISH)
                .putExtra("tour", (Parcelable) tour));
    }

    @Override
    public void onTourLoadFail() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MneTalking.TOUR_UPDATE)
                .putExtra("action", MneTalking.TOUR_ACTION_FINISH));
    }
}
