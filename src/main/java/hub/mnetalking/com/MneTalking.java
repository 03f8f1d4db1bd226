/*
 * Application subclass that keeps a static handle to itself and hands itself to the Api
 * singleton's init when the process starts. It also holds app-wide constants: broadcast action
 * names, preference keys and the database file name. The last known Location is shared through
 * static accessors, so any component can read what another stored.
 */
package hub.mnetalking.com;

import android.app.Application;
import android.location.Location;

import hub.mnetalking.com.network.Api;

public class MneTalking extends Application {
    /**
     * Follows Const.DEBUG, so the debug switch is set in one place.
     */
    public static final boolean DEBUG = Const.DEBUG;
    public static final boolean DEBUG_TOAST = false;

    public static final String DB_NAME = "db.sqlite";
    public static final String START_DOWNLOAD_INTENT = "com.hub.novisadtalking.start.wodnoad";
    public static final String LOCATION_CHANGED_INTENT = "com.hub.novisadtalking.location.changed";
    public static final String LANGUAGE_CHANGE_INTENT = "com.hub.novisadtalking.lang.change";
    public static final String ACTION_START_DOWNLOAD = "start_download";
    public static final String ACTION_CANCEL_DOWNLOAD = "cancel_download";
    /**
     * Settings keys
     */
    public static final String SETTINGS_LAST_UPDATE = "last_update";
    public static final String SETTINGS_CITY_UPDATE_URL = "city_update_key";
    public static final String SETTINGS_AUTOPLAY_KEY = "settings_autoplay_key";
    public static final String SETTINGS_LANGUAGE_KEY = "language_key";
    public static final String SETTINGS_CITY_KEY = "city_key";
    public static final String SETTINGS_CITY_DOWNLOAD_URL = "city_download_key";
    public final static String PREFERENCE_KEY_VERSION = "settings_version_key";
    public final static String PREFERENCE_KEY_UPDATE = "settings_update_key";
    public final static String PREFERENCE_KEY_ABOUT = "settings_about_key";
    /**
     * Broadcast Actions ID
     */
    public static final String TOUR_ACTION_FINISH = "TOUR_SERACH_FINISH";
    public static final String TOUR_ACTION_START = "TOUR_SERACH_START";
    public static final String TOUR_UPDATE = "hub.mnetalking.comTOUR_UPDATE";
    /**
     * Public and mutable, and never assigned in this class; it stays null until some other code
     * sets it.
     */
    public static String lang ;
    private static MneTalking app;
    private static Location lastKnownLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before Api init runs, so the static handle is already set if init reaches back
        // for it.
        app = this;
        Api.getInstance().init(this);

    }
    /**
     * Returns the static instance stored in onCreate, not necessarily this object, and null before
     * onCreate has run.
     */
    public MneTalking getApp(){
        return app;
    }

    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Single static slot: each call overwrites the previous location, and getLastKnownLocation
     * returns null until the first call.
     */
    public static void setLastKnownLocation(Location lastKnownLocation) {
        MneTalking.lastKnownLocation = lastKnownLocation;
    }
}
