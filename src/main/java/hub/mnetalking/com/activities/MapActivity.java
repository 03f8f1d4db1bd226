/*
 * Shows one address from the launching intent as a marker on an offline map whose tiles come from
 * the app's database file, and also tracks the user's position on that map. onCreate reads the
 * address and builds the map through setupMap: tile provider and view, then stored bounds and
 * center from setMapParams, then the address marker from addItem. It then registers a local
 * broadcast receiver, and each location broadcast runs updateLoc. updateLoc checks the fix against
 * the scroll limit and draws the location overlay only when the fix lies inside it. onResume falls
 * back to defaultCenter when no usable user location exists, and onDestroy unregisters the
 * receiver and detaches the tile providers.
 */
package hub.mnetalking.com.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.db.MBTileProvider;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.models.Address;
import hub.mnetalking.com.models.Place;
import hub.mnetalking.com.ui.CustomInfoWindow;
import hub.mnetalking.com.ui.MapListInterface;
import hub.mnetalking.com.ui.MarkerHelper;
import hub.mnetalking.com.ui.MyMapLocation;
import hub.mnetalking.com.ui.MyMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapActivity extends LocationActivity implements MapListInterface {

    /**
     * Comes from the "address" intent extra; onCreate reads its name without a null check, so
     * callers must always supply it.
     */
    private Address addressItem;

    private MyMapLocation locationOverlay;
    protected MyMapView myOpenMapView;

    private MBTileProvider tileProvider;

    /**
     * Written only by checkLocationBoundaries; it stays false until a fix has been checked, so
     * onResume shows defaultCenter before any location is known.
     */
    private boolean canShowUser = false;
    protected Location currLocation;
    protected IMapController myMapController;
    private HashMap<ExtendedOverlayItem, Place> markerMap;
    /**
     * True selects pinch zooming, false selects the built-in zoom buttons instead.
     */
    private boolean multiTouch;
    private FrameLayout map_holder;
    private ImageButton map_location;
    // loading map for the first time
    private boolean firstLoad = true;
    /**
     * Holds the single address marker; addItem removes and rebuilds it rather than appending, so
     * at most one address is ever shown.
     */
    private ItemizedOverlayWithBubble<ExtendedOverlayItem> placesLocatonOverlay;
    private LocationUpdatedReceiver locationUpdatedReceiver;
    /**
     * setMapParams first sets this from the stored "center" row, then addItem overwrites it with
     * the address point, because setupMap calls them in that order.
     */
    private GeoPoint defaultCenter;
    /**
     * Supplies the screen density that MarkerHelper uses to scale the address marker.
     */
    private DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        addressItem = getIntent().getParcelableExtra("address");
        multiTouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        setContentView(R.layout.activity_map);

        //set custom title
        if (addressItem.name != null) {
            getSupportActionBar().setTitle(addressItem.name);
        }

        //set back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // setupMap runs before the receiver is registered, so updateLoc can never fire before
        // myOpenMapView and locationOverlay exist.
        setupMap();
        locationUpdatedReceiver = new LocationUpdatedReceiver();

        // The receiver is registered with the local manager only and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationUpdatedReceiver,
                new IntentFilter(MneTalking.LOCATION_CHANGED_INTENT));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes this screen instead of navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so the boundary check below uses the newest fix instead of one
        // from before the pause.
        currLocation = getLastLocation();
        if (currLocation != null) {
            checkLocationBoundaries(currLocation);
        }
        // show default center if there is no user location or the user location is not in the defined boundaries
        if ((currLocation == null || !canShowUser) && defaultCenter != null){
            myMapController.setCenter(defaultCenter);
            myOpenMapView.invalidate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationUpdatedReceiver);
        if (myOpenMapView != null) {
            // Cached tiles are dropped before detaching so no tile memory outlives the activity.
            myOpenMapView.getTileProvider().clearTileCache();
            myOpenMapView.getTileProvider().detach();
        }
        if (tileProvider != null) {
            tileProvider.detach();
        }
    }

    private void setupMap() {
        final DefaultResourceProxyImpl resProxy = new DefaultResourceProxyImpl(this);
        final SimpleRegisterReceiver sr = new SimpleRegisterReceiver(this);
        // Map tiles are read from the same database file that DataBaseHelper opens, not from a
        // separate archive.
        File file = new File(DataBaseHelper.getInstance(this).getDatabasePath());
        tileProvider = new MBTileProvider(sr, file);
        // The view is built with the tile source's own pixel size so tiles are scaled to match
        // that source.
        myOpenMapView = new MyMapView(this, tileProvider.getTileSource().getTileSizePixels(), resProxy, tileProvider);

        //defining if using system controls or multitouch
        myOpenMapView.setBuiltInZoomControls(!multiTouch);
        myOpenMapView.setMultiTouchControls(multiTouch);
        myOpenMapView.setClickable(false);
        // The same value is used as the starting zoom below, so the map opens fully zoomed in.
        myOpenMapView.setMaxZoomLevel(18);

        map_holder = (FrameLayout) findViewById(R.id.map_holder);
        map_location = (ImageButton) findViewById(R.id.map_location);
        map_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateToUserLocation();
            }
        });

        map_holder.addView(myOpenMapView);
        locationOverlay = new MyMapLocation(this);
        myMapController = myOpenMapView.getController();
        myMapController.setZoom(18);
        // Needs myMapController to recenter, so it must run after the controller is fetched above.
        setMapParams();
        // Runs after setMapParams so the address point, not the stored center, ends up as the
        // visible center.
        addItem(addressItem);
    }

    @Override
    public void onListItemClicked(int position) {

    }

    @Override
    public void onMapOpened() {

    }

    @Override
    public void onMapClosed() {

    }

    // update user location on changed
    @Override
    public void onLocationUpdated(Location location) {

    }

    /**
     * Reads key/value rows, with the key in column 0 and the value in column 1. A "bounds" value
     * is west,south,east,north, which is reordered into north, east, south, west for the box:
     * "18.4,41.8,20.4,43.6" gives north 43.6, east 20.4, south 41.8, west 18.4. A "center" value
     * is lon,lat, and any extra fields are ignored. The cursor is closed in every case.
     */
    private void setMapParams() {
        Cursor mapCursor = null;
        try {
            mapCursor = DataBaseHelper.getInstance(this).getMapProperties();

            if (mapCursor != null) {
                // Walks from the cursor's current position until it passes the last row.
                for (; !mapCursor.isAfterLast(); mapCursor.moveToNext()) {
                    if (mapCursor.getString(0).equals("bounds")) {
                        String[] boundsArr = mapCursor.getString(1).split(",");
                        if (boundsArr != null && boundsArr.length == 4) {
                            myOpenMapView.setScrollableAreaLimit(new BoundingBoxE6(
                                    Double.parseDouble(boundsArr[3]),
                                    Double.parseDouble(boundsArr[2]),
                                    Double.parseDouble(boundsArr[1]),
                                    Double.parseDouble(boundsArr[0])
                            ));
                        }
                    }
                    // This is a separate if rather than else-if, but a row's key can only match
                    // one of the two names.
                    if (mapCursor.getString(0).equals("center")) {
                        String[] centersArr = mapCursor.getString(1).split(",");
                        if (centersArr != null && centersArr.length >= 2) {
                            defaultCenter = new GeoPoint(Double.parseDouble(centersArr[1]),
                                    Double.parseDouble(centersArr[0]));
                            myMapController.setCenter(defaultCenter);
                            myOpenMapView.invalidate();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mapCursor != null) {
                mapCursor.close();
            }
        }
    }

    /**
     * Does nothing until a location has arrived, either through onResume or a broadcast.
     */
    private void animateToUserLocation() {
        if (currLocation != null) {
            GeoPoint gPoint = new GeoPoint(currLocation);
            myMapController.animateTo(gPoint);
            myMapController.setCenter(gPoint);
            myOpenMapView.postInvalidate();
        }
    }


    /**
     * The far-away dialog appears at most once per activity instance, on the first fix found
     * outside the limit, even if earlier fixes were inside it.
     */
    private void checkLocationBoundaries(Location loc) {
        // Without stored bounds the scroll area is unlimited, so every location lies inside it.
        BoundingBoxE6 limit = myOpenMapView.getScrollableAreaLimit();
        if (limit == null || limit.contains(new GeoPoint(loc))) {
            canShowUser = true;
        } else {
            canShowUser = false;
            if (firstLoad) {
                showFarawayDialog();
                firstLoad = false;
            }
        }
    }

    /**
     * The overlay is added only when absent, so repeated fixes reuse one overlay instead of
     * stacking copies.
     */
    private void addLocationItem(Location point) {
        if (!myOpenMapView.getOverlays().contains(locationOverlay)) {
            myOpenMapView.getOverlays().add(locationOverlay);
        }
        locationOverlay.setLocation(point);
        locationOverlay.setDrawAccuracy(true);
        locationOverlay.draw(new Canvas(), myOpenMapView, false);
    }

    private void removeLocationOverlay() {
        if (locationOverlay != null) {
            myOpenMapView.getOverlays().remove(locationOverlay);
        }
    }

    /**
     * The overlay is removed first so that a fix outside the limit leaves no stale position on
     * screen; it is re-added only when canShowUser is true.
     */
    private void updateLoc(Location loc) {
        if (loc != null) {
            currLocation = loc;
            checkLocationBoundaries(loc);
            removeLocationOverlay();
            if (canShowUser) {
                onLocationUpdated(loc);
                addLocationItem(currLocation);
            }
        }
    }

    /**
     * Any previous address overlay is cleared and detached before the new one is built, keeping a
     * single marker on the map.
     */
    private void addItem(Address address) {
        ArrayList<ExtendedOverlayItem> items = new ArrayList<>();
        if (placesLocatonOverlay != null) {
            placesLocatonOverlay.removeAllItems();
            myOpenMapView.getOverlays().remove(placesLocatonOverlay);
        }

        GeoPoint pointItem = new GeoPoint(address.latitude, address.longitude);
        ExtendedOverlayItem locationsOverlayItem = new ExtendedOverlayItem(address.name, address.description, pointItem, this);
        // Anchors the marker's bottom edge on the coordinate, so the tip of the pin sits on the
        // address.
        locationsOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

        // The marker is drawn with a single space as its text, so it carries no visible label.
        BitmapDrawable marker = MarkerHelper.getTextMarker(this, metrics.density, " ");
        locationsOverlayItem.setMarker(marker);

        items.add(locationsOverlayItem);
        CustomInfoWindow infoWindow = new CustomInfoWindow(myOpenMapView);
        infoWindow.setOnMoreInfoClickedListener(new CustomInfoWindow.OnMoreInfoClickedListener() {
            @Override
            public void OnMoreInfoClicked() {
                placesLocatonOverlay.getBubbledItem();
            }
        });
        // Item taps on the address marker open infoWindow.
        placesLocatonOverlay = new ItemizedOverlayWithBubble<>(this, items, myOpenMapView, infoWindow);
        myOpenMapView.getOverlays().add(placesLocatonOverlay);
        GeoPoint addressPoint = new GeoPoint(address.latitude, address.longitude);
        // The address, not the stored center, is what onResume shows without the user.
        defaultCenter = addressPoint;
        myMapController.setCenter(addressPoint);
        myMapController.animateTo(addressPoint);
        myOpenMapView.invalidate();
    }

    /**
     * Ignores the broadcast's extras and pulls the latest fix through getLastLocation, so the
     * broadcast acts only as a signal.
     */
    private class LocationUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            currLocation = getLastLocation();
            updateLoc(currLocation);
        }
    }
}
