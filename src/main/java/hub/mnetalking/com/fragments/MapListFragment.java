/*
 * Shows a combined list-and-map screen. A map of tiles from an MBTiles database sits above a list;
 * tapping the list header expands the map, and Back or the "done" action collapses it again.
 * Location broadcasts move the user marker and test the fix against the map's scroll bounds. The
 * accelerometer, magnetometer and orientation sensor feed a smoothed heading that rotates the map
 * while compass mode is on. A switch turns on a tour search: each map scroll asks the host
 * activity to load a tour at the map centre, and tour broadcasts drive the round button's look.
 * Several methods cast the host to BaseActivity or LocationActivity, so those hosts are expected.
 */
package hub.mnetalking.com.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.BaseActivity;
import hub.mnetalking.com.activities.LocationActivity;
import hub.mnetalking.com.activities.ScanActivity;
import hub.mnetalking.com.activities.SearchActivity;
import hub.mnetalking.com.anim.HeightResizeAnimation;
import hub.mnetalking.com.db.MBTileProvider;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.models.Tour;
import hub.mnetalking.com.ui.MapListInterface;
import hub.mnetalking.com.ui.MyMapLocation;
import hub.mnetalking.com.ui.MyMapView;

import java.io.File;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

/**
 * Registers itself as the SensorEventListener, so a single unregisterListener(this) call stops all
 * three sensors at once.
 */
public class MapListFragment extends Fragment implements MapListInterface, SensorEventListener {

	private static final long CHECK_ACCURACY_INTERVAL = 10000;

	private View listProgressContainer;

	// Splash map - Background

	private FrameLayout map_holder;

	private ImageButton map_location;

	// if user never got location and moved map to user, it can for ever stay on
	// user location.
	private boolean canShowUser = false;
	/**
	 * Stays true until a location outside the map bounds is first seen; while true, updateLoc
	 * switches compass mode on for every in-bounds fix in list mode, and the far-away dialog can
	 * still be shown once.
	 */
	private boolean firstLoad = true;

	// The on-screen Open Map view (full res tiles)
	protected MyMapView myOpenMapView;
	/**
	 * Assigned in onActivityCreated before setMapParams runs, because setMapParams centres the map
	 * through this controller.
	 */
	protected IMapController myMapController;
	private View splash_map_spacer;
	private Tour currTour;

	private MyMapLocation locationOverlay;

	private DisplayMetrics metrics;
	/**
	 * True while the map is expanded to full height and the list is hidden; drives the menu items,
	 * the Back key handling and whether the marker draws its heading angle.
	 */
	private boolean map_on;

	/**
	 * Chooses between pinch zoom and the built-in zoom buttons when the map is configured.
	 */
	private boolean multiTouch;

	private HeightResizeAnimation mapColapseAnimation;

	// RotateView
	private boolean can_rotate = false;

	private SensorManager mSensorManager;

	protected Location currLocation;
	/**
	 * Low-pass-filtered accelerometer and magnetometer vectors, plus the raw orientation-sensor
	 * values; written on the sensor callback and read in getOrientation, both under mSensorsSync.
	 */
	private float[] mGravity;
	private float[] mGeomagneticField;
	private float[] mOrientation;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private Sensor orientationSensor;
	private boolean compas_on;
	/**
	 * Lock shared by onSensorChanged and getOrientation so the heading is never computed from a
	 * half-updated vector.
	 */
	private Object mSensorsSync = new Object();
	/**
	 * Created on the thread that constructs the fragment, so the calibrate-hide and tour-search
	 * runnables run on that thread.
	 */
	private Handler mHandler = new Handler();
	private RelativeLayout calibrate_screen;
	private Runnable hideCalibrateRunnable = new Runnable() {

		@Override
		public void run() {
			hideCalibrateScreen();
		}
	};

	/**
	 * Starts at 0, so the first re-show of the calibrate overlay after it has been hidden is never
	 * held back by the 60 second gap.
	 */
	private long lastTimeAccuraccyChecked = 0;
	private LocationUpdatedReceiver locationUpdatedReceiver;
	private TextView street_status;
	private SwitchCompat street_switch;
	/**
	 * True between a TOUR_ACTION_START and a TOUR_ACTION_FINISH broadcast; updateTourUI shows the
	 * progress spinner while it is set.
	 */
	private boolean tourSearch;
	private final Runnable searchTourRunnable = new Runnable() {

		@Override
		public void run() {
			if (myOpenMapView != null) {
				// Converts microdegrees to degrees; for example 42500000 / 1E6 gives 42.5.
				double lat = myOpenMapView.getMapCenter().getLatitudeE6() / 1E6;
				double lng = myOpenMapView.getMapCenter().getLongitudeE6() / 1E6;
				if (getActivity() instanceof BaseActivity) {
					((BaseActivity)getActivity()).loadTour(lat, lng);
				}
			}
		}
	};

	private ImageView tour_search_icon;
	private ProgressBar tour_search_progress;
	private View tour_search_btn;

	private final BroadcastReceiver tourReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver stays registered from onCreate to onDestroy, so broadcasts can arrive
			// while the fragment is detached; the views touched by updateTourUI are only used when
			// it is added.
			if (intent == null || !isAdded()) {
				return;
			}
			final String action = intent.getStringExtra("action");
			if (MneTalking.TOUR_ACTION_START.equalsIgnoreCase(action)) {
				tourSearch = true;
				updateTourUI();
			} else if (MneTalking.TOUR_ACTION_FINISH.equalsIgnoreCase(action)) {
				// A finish broadcast without a tour leaves currTour null, which gives the plain
				// white button and makes a tap do nothing.
				currTour = intent.getParcelableExtra("tour");
				tourSearch = false;
				updateTourUI();
			}
		}
	};

	private MBTileProvider tileProvider;

	@Override
	public void onListItemClicked(int position) {

	}

	protected View list_header;
	// Splash map - List

	private FrameLayout list_holder;

	protected ListView list;

	// When the user touches the splash map in the list view, need to catch
	// that
	// event.
	private View places_map_spacer;
	private TranslateAnimation showListAnimaton;
	private TranslateAnimation hideListAnimaton;
	private HeightResizeAnimation mapExpandAnimation;
	private GeoPoint defaultCenter;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		multiTouch = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null for any sensor type the device lacks.
		accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		locationUpdatedReceiver = new LocationUpdatedReceiver();
		// Both receivers are registered here and removed in onDestroy, so they span the whole
		// fragment lifetime rather than only the time its view exists.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedReceiver,
				new IntentFilter(MneTalking.LOCATION_CHANGED_INTENT));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tourReceiver,
				new IntentFilter(MneTalking.TOUR_UPDATE));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.map_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listProgressContainer = view.findViewById(R.id.listProgressContainer);

		list_holder = (FrameLayout) view.findViewById(R.id.list_holder);
		list = (ListView) view.findViewById(R.id.list);
		splash_map_spacer = view.findViewById(R.id.splash_map_spacer);

		map_holder = (FrameLayout) view.findViewById(R.id.map_holder);
		map_location = (ImageButton) view.findViewById(R.id.map_location);

		street_status = (TextView) view.findViewById(R.id.street_status);
		street_switch = (SwitchCompat) view.findViewById(R.id.street_switch);
		tour_search_btn = view.findViewById(R.id.tour_search_btn);
		// The tour button starts scaled to zero, so it stays invisible until toggleTourSearch
		// scales it up when the street switch is turned on.
		ViewHelper.setScaleX(tour_search_btn, 0);
		ViewHelper.setScaleY(tour_search_btn, 0);
		tour_search_icon = (ImageView) view.findViewById(R.id.tour_search_icon);
		tour_search_progress = (ProgressBar) view.findViewById(R.id.tour_search_progress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The header holds the spacer that reserves room above the list rows where the collapsed
		// map shows through; tapping it expands the map.
		list_header = getActivity().getLayoutInflater().inflate(R.layout.place_list_header, null);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClicked(position);
			}
		});
		places_map_spacer = list_header.findViewById(R.id.places_map_spacer);
		places_map_spacer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideListView();
			}
		});
		// Added as non-selectable, so the header never reaches the item click listener.
		list.addHeaderView(list_header, null, false);

		DefaultResourceProxyImpl resProxy = new DefaultResourceProxyImpl(getActivity());
		final SimpleRegisterReceiver sr = new SimpleRegisterReceiver(getActivity());
		// The map tiles are read from the same database file that DataBaseHelper uses, through
		// MBTileProvider.
		File file = new File(DataBaseHelper.getInstance(getActivity()).getDatabasePath());
		tileProvider = new MBTileProvider(sr, file);
		myOpenMapView = new MyMapView(getActivity(), tileProvider.getTileSource().getTileSizePixels(), resProxy, tileProvider);

		// Touch screens with multitouch get pinch zoom; other devices get the zoom buttons.
		myOpenMapView.setBuiltInZoomControls(!multiTouch);
		myOpenMapView.setMultiTouchControls(multiTouch);
		myOpenMapView.setClickable(false);
		myOpenMapView.setMaxZoomLevel(18);
		myOpenMapView.setOnMapScrollingListener(new MyMapView.OnMapScrolingListener() {

			@Override
			public void OnMapScrolling() {
				// Scrolling only triggers a search while the street switch is on; searchTour
				// debounces the stream of scroll events.
				if (street_switch.isChecked()) {
					searchTour();
				}
			}
		});

		map_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateToUserLocation();
			}
		});
		// A long press switches compass (rotating) mode on or off; a short press recentres on the
		// user.
		map_location.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				toogleRotateView(!compas_on);
				return true;
			}
		});
		map_holder.addView(myOpenMapView);

		myMapController = myOpenMapView.getController();
		myMapController.setZoom(18);

		// Reads bounds and centre from the database; must run after myMapController is set and
		// before any location check, since checkLocationBoundaries reads the scroll limit set
		// here.
		setMapParams();
		locationOverlay = new MyMapLocation(getActivity());

		// Starts with the map unrotated, the sensors unregistered and the location icon shown.
		toogleRotateView(false);
		// Starts with the progress container visible and the list hidden, without a fade.
		showListNoAnimate(false);

		setBackListener();

		street_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleTourSearch(isChecked);
			}
		});

		tour_search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currTour != null) {
					startTourActivity(currTour);
				}
			}
		});

	}

	/**
	 * Makes the root view focusable and focused so that it receives key events.
	 */
	private void setBackListener() {
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// While the map is expanded, a key press collapses it back to the list and is
				// consumed; otherwise the event passes on to the activity.
				if (getIsMapOn()) {
					showListView();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Debounces searches: each call cancels the pending run and restarts a 500 ms delay, so
	 * loadTour is called once, 500 ms after the last scroll event.
	 */
	private void searchTour() {
		mHandler.removeCallbacks(searchTourRunnable);
		mHandler.postDelayed(searchTourRunnable, 500);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		// Magnetometer events feed the calibration check before the unreliable-accuracy filter
		// below, so an unreliable reading can still show the calibrate overlay.
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			onAccuracyChanged(event.sensor, event.accuracy);
		}
		synchronized (mSensorsSync) {
			// Unreliable readings are dropped so they do not pull the smoothed vectors off course.
			if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {

				return;
			}
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Values are cloned because the platform may reuse the event's array; the filter
				// then keeps its own running array.
				mGravity = lowPass(event.values.clone(), mGravity);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				mGeomagneticField = lowPass(event.values.clone(), mGeomagneticField);
				break;
			case Sensor.TYPE_ORIENTATION:
				mOrientation = event.values.clone();
				break;
			}
			if (can_rotate) {
				float o = getOrientation();
				// The map is turned by the negative heading, so the direction the device faces
				// points up; for a heading of 90 degrees (east) the map turns by -90.
				myOpenMapView.setMapOrientation(-o);
				if (locationOverlay != null) {
					locationOverlay.draw(new Canvas(), myOpenMapView, false);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// Any magnetometer accuracy below MEDIUM (UNRELIABLE or LOW) shows the calibrate
			// overlay; MEDIUM or HIGH hides it.
			if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
				showCalibrateScreen();
			} else {
				hideCalibrateScreen();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home, menu);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		if (searchMenuItem != null) {
			SearchView search = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
			search.setQueryHint(getResources().getString(R.string.search_hint));
			search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// An empty query is ignored; returning true marks the submission as handled
					// either way.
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
		// Camera is offered only in list mode and done only in map mode; setMapOn invalidates the
		// menu so this runs again after each switch.
		if (menu.findItem(R.id.action_camera) != null) {
			menu.findItem(R.id.action_camera).setVisible(!getIsMapOn());
		}
		if (menu.findItem(R.id.action_done) != null) {
			menu.findItem(R.id.action_done).setVisible(getIsMapOn());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_camera) {
			startScanActivity();
			return true;
		} else if (id == R.id.action_done) {
			showListView();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {

		super.onResume();

		// The host activity must be a LocationActivity; its last location may be null before any
		// fix.
		currLocation = ((LocationActivity) getActivity()).getLastLocation();
		if (currLocation != null) {
			// Sets canShowUser before the check below reads it.
			checkLocationBoundaries(currLocation);
		}
		if (currLocation != null && canShowUser) {
			myMapController.setCenter(new GeoPoint(currLocation.getLatitude(), currLocation.getLongitude()));
			removeLocationOverlay();
			addLocationItem(currLocation);
			// With an in-bounds location the map centres on the user and compass mode turns on;
			// otherwise it falls back to the database centre.
			toogleRotateView(true);
		} else if (defaultCenter != null) {
			myMapController.setCenter(defaultCenter);
			myOpenMapView.invalidate();
		}

		// Re-registers the sensors that onPause removed, but only if compass mode was on.
		if (mSensorManager != null && compas_on) {

			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {

		super.onPause();

		if (mSensorManager != null) {
			// Stops every sensor, and cancels the pending auto-hide of the calibrate overlay, so
			// the sensor stream ends while paused.
			mSensorManager.unregisterListener(this);
			mHandler.removeCallbacks(hideCalibrateRunnable);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		// Clear the tile cache, just to be sure.
		// When you leave this, you need to clear the tiles from the cache.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tourReceiver);
		// Drops any pending debounced search so loadTour is not called after the fragment is gone.
		mHandler.removeCallbacks(searchTourRunnable);
		if (myOpenMapView != null) {
			myOpenMapView.getTileProvider().clearTileCache();
			myOpenMapView.getTileProvider().detach();
		}
		if (tileProvider != null) {
			tileProvider.detach();
		}
	}

	@Override
	public void onMapOpened() {
	}

	@Override
	public void onMapClosed() {
	}

	@Override
	public void onLocationUpdated(Location currLocation) {
	}

	/**
	 * 
	 * @param b
	 *            turn compass or user location
	 */
	private void toogleRotateView(boolean b) {
		// Turning compass mode off also resets the map rotation to 0, so the map returns to
		// north-up.
		if (!b) {
			can_rotate = false;
			myOpenMapView.setMapOrientation(0);
			mSensorManager.unregisterListener(this);
			map_location.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_mylocation));
			compas_on = false;
		} else {
			can_rotate = true;

			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
			map_location.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_compass));
			compas_on = true;
		}
	}

	/**
	 * Reads key/value rows from the map properties table. "bounds" follows the MBTiles order
	 * west,south,east,north and is passed to BoundingBoxE6 as north, east, south, west; for
	 * "-10,40,5,50" the box is N 50, E 5, S 40, W -10. "center" is longitude,latitude with any
	 * further part ignored, so "19.2,42.4,14" centres on latitude 42.4, longitude 19.2.
	 */
	private void setMapParams() {
		try {
			Cursor c = DataBaseHelper.getInstance(getActivity()).getMapProperties();
			if (c != null) {
				// The loop starts from the cursor's current position, so it relies on the cursor
				// already pointing at its first row.
				while (c.isAfterLast() == false) {
					if (c.getString(0).equals("bounds")) {
						String bounds = c.getString(1);
						String[] mapbound = bounds.split(",");

						if (mapbound != null && mapbound.length == 4) {
							myOpenMapView.setScrollableAreaLimit(new BoundingBoxE6(Double.parseDouble(mapbound[3]), Double.parseDouble(mapbound[2]), Double
									.parseDouble(mapbound[1]), Double.parseDouble(mapbound[0])));
						}
					}
					if (c.getString(0).equals("center")) {
						String center = c.getString(1);

						String[] centers = center.split(",");
						if (centers != null && centers.length >= 2) {
							defaultCenter = new GeoPoint(Double.parseDouble(centers[1]), Double.parseDouble(centers[0]));
							myMapController.setCenter(defaultCenter);
							myOpenMapView.invalidate();
						}
					}
					c.moveToNext();
				}
				c.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setMapOn(boolean b) {
		map_on = b;

		if (locationOverlay != null) {
			// The heading angle on the marker is drawn only in list mode.
			locationOverlay.setDrawAngle(!map_on);
		}
		// Triggers onPrepareOptionsMenu so the camera and done items swap.
		getActivity().supportInvalidateOptionsMenu();
	}

	public boolean getIsMapOn() {
		return map_on;
	}

	/**
	 * Show the list or the progress indicator for our list.
	 * 
	 * @param shown
	 *            If true, the list view is shown; if false, the progress
	 *            indicator.
	 */
	protected void showList(boolean shown, boolean animate) {

		// Both branches set the final visibility after starting the fade, so the animation only
		// smooths a change that is already in place.
		if (shown) {
			if (animate) {
				listProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			listProgressContainer.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);

		} else {

			if (animate) {
				listProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			listProgressContainer.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}

	}

	protected void hideListView() {
		// Expanding the map always leaves compass mode, so the user can pan a north-up map.
		toogleRotateView(false);

		// The animations are created once and replayed with reset(); their sizes and distances are
		// taken when first built.
		if (mapExpandAnimation == null) {
			mapExpandAnimation = new HeightResizeAnimation(map_holder, metrics.heightPixels);
			mapExpandAnimation.setDuration(500);
			mapExpandAnimation.setFillAfter(true);
			mapExpandAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		} else {
			mapExpandAnimation.reset();
		}

		if (hideListAnimaton == null) {

			// The slide distance is the list height at first use, so a later change in list height
			// does not change the distance.
			hideListAnimaton = new TranslateAnimation(0, 0, 0, list.getHeight());
			hideListAnimaton.setDuration(500);
			hideListAnimaton.setFillAfter(true);
			hideListAnimaton.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					list_holder.setVisibility(View.GONE);
					list_holder.invalidate();
					list.setVisibility(View.GONE);
					list.invalidate();

					// The recentre button appears only when there is a location inside the map
					// bounds to go to.
					if (currLocation != null && canShowUser) {
						map_location.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			hideListAnimaton.reset();
		}

		// Map mode is set before the animations start, so the menu and the Back handling switch at
		// once.
		setMapOn(true);

		onMapOpened();

		map_holder.startAnimation(mapExpandAnimation);
		list_holder.startAnimation(hideListAnimaton);

	}

	protected void showListView() {

		if (mapColapseAnimation == null) {
			mapColapseAnimation = new HeightResizeAnimation(map_holder, getResources().getDimensionPixelSize(R.dimen.list_map_height));
			mapColapseAnimation.setDuration(500);
			// The map starts shrinking 250 ms after the list begins sliding up.
			mapColapseAnimation.setStartOffset(250);
			mapColapseAnimation.setFillAfter(true);

		} else {
			mapColapseAnimation.reset();
		}

		if (showListAnimaton == null) {
			showListAnimaton = new TranslateAnimation(0, 0, list.getHeight(), 0);
			showListAnimaton.setDuration(500);
			showListAnimaton.setFillAfter(true);
			showListAnimaton.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// After the list is back, an in-bounds location recentres the map and turns
					// compass mode on again.
					if (currLocation != null && canShowUser) {
						animateToUserLocation();
						toogleRotateView(true);
					}

				}
			});
		}
		setMapOn(false);

		list_holder.setVisibility(View.VISIBLE);
		list_holder.invalidate();
		list.setVisibility(View.VISIBLE);
		list.invalidate();
		// The recentre button belongs to map mode only, so it is hidden at once.
		map_location.setVisibility(View.GONE);
		onMapClosed();

		list_holder.startAnimation(showListAnimaton);
		map_holder.startAnimation(mapColapseAnimation);

		// Unchecking fires the switch listener only if it was on, which hides the tour button,
		// cancels the pending search and clears the found tour.
		street_switch.setChecked(false);
	}

	private void startTourActivity(Tour tour) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity)getActivity()).startStreetViewActivity(tour);
		}
	}

	/**
	 * Show the list or the progress indicator for our list.
	 * 
	 * @param shown
	 *            If true, the list view is shown; if false, the progress
	 *            indicator.
	 */
	protected void showList(boolean shown) {
		showList(shown, true);
	}

	protected void showListNoAnimate(boolean shown) {
		showList(shown, false);
	}

	private void addLocationItem(Location loc) {
		// The overlay is added only once, so repeated updates do not stack duplicate markers.
		if (myOpenMapView.getOverlays().contains(locationOverlay) == false) {
			myOpenMapView.getOverlays().add(locationOverlay);
		}

		locationOverlay.setLocation(loc);
		locationOverlay.setDrawAngle(!map_on);
		locationOverlay.setDrawAccuracy(true);
		locationOverlay.draw(new Canvas(), myOpenMapView, false);
		// In list mode the map follows the user; in map mode the user's panning is left alone.
		if (!map_on) {
			animateToUserLocation();
		}
	}

	private void removeLocationOverlay() {
		if (locationOverlay != null) {
			myOpenMapView.getOverlays().remove(locationOverlay);
		}
	}

	private void updateLoc(Location loc) {
		if (loc != null) {
			currLocation = loc;
			checkLocationBoundaries(currLocation);

			// The marker is removed on every fix and added back only when the fix lies inside the
			// bounds, so moving outside the map hides it.
			removeLocationOverlay();

			if (canShowUser) {
				onLocationUpdated(loc);

				// Compass mode is turned on for in-bounds fixes in list mode while firstLoad is
				// still true.
				if (firstLoad && !map_on) {
					toogleRotateView(true);
				}
				addLocationItem(currLocation);

			}

		}
	}

	/**
	 * Animate to the user's last known location, if there is one.
	 */
	private void animateToUserLocation() {
		if (currLocation != null) {
			GeoPoint gPoint = new GeoPoint(currLocation);

			// animateTo starts a smooth pan and setCenter then puts the map on the target at once;
			// postInvalidate may be called from any thread.
			myMapController.animateTo(gPoint);
			myMapController.setCenter(gPoint);
			myOpenMapView.postInvalidate();
		}
	}

	public float getOrientation() {
		float result = 0;
		synchronized (mSensorsSync) {
			// Prefers the fused accelerometer and magnetometer heading; the orientation sensor's
			// azimuth, already in degrees, is used only when either fused vector is missing. With
			// neither, the result is 0 before declination.
			if (mGravity != null && mGeomagneticField != null) {
				float rotationMatrix[] = new float[16];
				float orientation[] = new float[3];

				SensorManager.getRotationMatrix(rotationMatrix, null, mGravity, mGeomagneticField);
				SensorManager.getOrientation(rotationMatrix, orientation);
				// getOrientation returns the azimuth in radians; multiplying by degrees per radian
				// gives degrees, so 1.0 rad becomes about 57.3.
				result = orientation[0] * 57.295776f;
			} else if (mOrientation != null) {
				result = mOrientation[0];
			}
		}

		if (currLocation != null) {
			GeomagneticField geomagneticField = new GeomagneticField((float) currLocation.getLatitude(), (float) currLocation.getLongitude(),
					(float) currLocation.getAltitude(), System.currentTimeMillis());
			// Adds the local magnetic declination to turn the magnetic heading into a true-north
			// heading; a 57.3 degree azimuth with a declination of 4 gives 61.3.
			result += geomagneticField.getDeclination();
		}
		return result;
	}

	/**
	 * Exponential smoothing with weight 0.25: an average of 10 and a new reading of 14 give 11. On
	 * the first call (average null) the new values become the average; after that, the average
	 * array is updated in place and returned.
	 */
	protected float[] lowPass(float[] values, float[] average) {
		float[] ret = values;
		if (average != null) {
			for (int index = 0; index < values.length; index++) {
				average[index] += (values[index] - average[index]) * 0.25f;
			}
			ret = average;
		}
		return ret;
	}

	/**
	 * Check if we have location, if we have, check if its inside map bounding box.
	 * 
	 * @param loc
	 */
	private void checkLocationBoundaries(Location loc) {
		// Without stored bounds the scroll area is unlimited, so every location lies inside it.
		BoundingBoxE6 limit = myOpenMapView.getScrollableAreaLimit();
		// canShowUser is reset on every check, so a later fix can turn the marker back on or off.
		if (limit == null || limit.contains(new GeoPoint(loc))) {
			canShowUser = true;
		} else {
			// we have location, but it isnt witch in map bounds
			canShowUser = false;
			// The far-away dialog is shown at most once, on the first out-of-bounds fix; that fix
			// also ends firstLoad.
			if (firstLoad) {
				showFarawayDialog();
				firstLoad = false;
			}
		}
	}

	protected void showFarawayDialog() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity)getActivity()).showFarawayDialog();
		}
	}

	private void showCalibrateScreen() {
		// The overlay is inflated into the activity's main_holder on first use and hides itself
		// after 10 seconds or on a tap.
		if (calibrate_screen == null) {
			// add calibrate_screen
			calibrate_screen = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.calibrate_screen, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			RelativeLayout main_holder = (RelativeLayout) getActivity().findViewById(R.id.main_holder);
			main_holder.addView(calibrate_screen, lp);

			calibrate_screen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideCalibrateScreen();
				}
			});
			calibrate_screen.setVisibility(View.VISIBLE);
			mHandler.postDelayed(hideCalibrateRunnable, 10000);
		} else if (calibrate_screen.getVisibility() == View.GONE) {
			// Once hidden, the overlay is shown again at most once a minute, each time for 10
			// seconds.
			if (System.currentTimeMillis() - lastTimeAccuraccyChecked > 60 * 1000) {
				lastTimeAccuraccyChecked = System.currentTimeMillis();
				calibrate_screen.setVisibility(View.VISIBLE);

				mHandler.postDelayed(hideCalibrateRunnable, 10000);
			}
		}
	}

	private void startSearchActivity(String query) {
		Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
		searchIntent.putExtra("SEARCH_TERM", query);
		searchIntent.putExtra("SEARCH_TYPE", SearchActivity.SEARCH_TYPE_LANDMARK);

		startActivity(searchIntent);
	}

	private void startScanActivity() {
		Intent scanIntent = new Intent(getActivity(), ScanActivity.class);
		startActivity(scanIntent);
	}

	private void hideCalibrateScreen() {
		if (calibrate_screen != null)
			calibrate_screen.setVisibility(View.GONE);

		// Also cancels the pending auto-hide, so a hide by tap does not leave a stale timer.
		mHandler.removeCallbacks(hideCalibrateRunnable);
	}

	private void toggleTourSearch(boolean searchTour) {
		if (tour_search_btn != null) {
			AnimatorSet set = new AnimatorSet();

			set.setDuration(250);
			set.setInterpolator(new BounceInterpolator());
			if (searchTour) {
				// The button pops in from scale 0 to 1, or shrinks back to 0, over 250 ms with a
				// bounce.
				set.playTogether(ObjectAnimator.ofFloat(tour_search_btn, "scaleX", 0, 1), ObjectAnimator.ofFloat(tour_search_btn, "scaleY", 0, 1));
			} else {
				set.playTogether(ObjectAnimator.ofFloat(tour_search_btn, "scaleX", 1, 0), ObjectAnimator.ofFloat(tour_search_btn, "scaleY", 1, 0));
			}
			set.start();
		}
		// Turning the switch on starts an immediate debounced search at the current centre;
		// turning it off cancels any pending search and resets the button to the plain state.
		if (searchTour) {
			searchTour();
		} else {
			mHandler.removeCallbacks(searchTourRunnable);
			currTour = null;
			updateTourUI();
		}

	}

	@SuppressWarnings("deprecation")
	private void updateTourUI() {
		// Three looks: spinner while searching; dark icon on red once a tour is known; light icon
		// on white when none is.
		if (tourSearch) { 
			tour_search_progress.setVisibility(View.VISIBLE);
			tour_search_icon.setVisibility(View.GONE);
			tour_search_icon.setImageResource(R.drawable.ic_street_view_light);
			tour_search_btn.setBackgroundResource(R.drawable.white_round_bg);
		} else {
			tour_search_progress.setVisibility(View.GONE);
			tour_search_icon.setVisibility(View.VISIBLE);
			if (currTour != null) {
				tour_search_icon.setImageResource(R.drawable.ic_street_view_dark);
				tour_search_btn.setBackgroundResource(R.drawable.red_round_bg);
			} else {
				tour_search_icon.setImageResource(R.drawable.ic_street_view_light);
				tour_search_btn.setBackgroundResource(R.drawable.white_round_bg);
			}
		}
	}

	private class LocationUpdatedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's contents are not read; the location always comes from the host
			// LocationActivity.
			currLocation = ((LocationActivity) getActivity()).getLastLocation();
			updateLoc(currLocation);
		}
	}

}
