/*
 * Tests the settings screen and the operator check, and provides static helpers (installCity,
 * text) that the other test classes import. openSettings sets the shadow Wi-Fi state, builds
 * HomeActivity and opens drawer item 1. It keeps the activity and its SettingsFragment in fields
 * that tap, pickLanguage, summary and changeLanguage use, so it must run first. The operator tests
 * set network and SIM operator codes on the shadow TelephonyManager. They then drive the first-run
 * language picker, a language change in settings, or playback on the details screen, checking
 * which dialog appears and whether the flow goes on.
 */
package hub.mnetalking.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.*;
import android.preference.*;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import hub.mnetalking.com.activities.*;
import hub.mnetalking.com.fragments.*;
import hub.mnetalking.com.helpers.DataBaseHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/**
 * Settings (version, language list, autoplay, check for updates) and the operator check
 * (language picker, settings download, audio play).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndOperatorTest extends AppTest {

    /**
     * Both fields are set by openSettings and stay null until then.
     */
    private HomeActivity home;
    private SettingsFragment settings;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** What a finished first run leaves (DownloadActivity.setLastUpdate), on the stand-in's city. */
    static void installCity() throws Exception {
        installCityDatabase("en");
        // Stores the language and the city update address that the update check reads.
        prefs().edit().putString("language_key", "en")
                .putString("city_update_key", "http://tours.example/city/en/version.txt").commit();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is no longer showing, so a dismissed
        // earlier dialog does not count.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void clickDialog(int which) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        waitFor(() -> true);
    }

    private void openSettings(boolean wifi) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported connected or disconnected according to the flag, which decides whether
        // the update check first warns.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(1);
        waitFor(() -> true);
        settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void tap(String key) throws Exception {
        // Preferences have no view of their own to click here. So the list row whose adapter item
        // is the same Preference object, compared by identity, is clicked.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) shadowOf(list).performItemClick(i);
        }
        waitFor(() -> true);
    }

    private void pickLanguage(int index) throws Exception {
        tap("language_key");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        waitFor(() -> true);
    }

    private String summary(String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void settingsShowVersionLanguageAutoplayAndALanguageChangeOpensTheDownload() throws Exception {
        installCity();
        openSettings(true);
        assertEquals("Settings", String.valueOf(home.getSupportActionBar().getTitle()));
        assertEquals("Version 2.1", summary("settings_version_key"));
        assertEquals("English", summary("language_key"));
        // The default of true passed to getBoolean makes a missing key fail, so the tap must have
        // stored false.
        tap("settings_autoplay_key");
        assertFalse(prefs().getBoolean("settings_autoplay_key", true));

        pickLanguage(2); // English again: nothing to download
        assertNull(shadowOf(home).getNextStartedActivity());
        pickLanguage(1);
        // Choosing another language starts DownloadActivity with FORCE_LANG but leaves
        // language_key unchanged.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ru", next.getStringExtra("FORCE_LANG"));
        assertEquals("en", prefs().getString("language_key", null)); // stored once downloaded
    }

    @Test
    public void anUnchangedVersionOnlyStampsTheCheckTimeAndAFailedCheckNothing() throws Exception {
        installCity();
        openSettings(true);
        assertEquals(text(R.string.update_unknown), summary("settings_update_key"));
        // the stand-in's version, no stored url (no request)
        for (String url : new String[] {null, ""}) {
            if (url != null) prefs().edit().putString("city_update_key", url).commit();
            prefs().edit().remove("last_update").commit();
            tap("settings_update_key");
            waitFor(() -> prefs().getLong("last_update", -1) != -1);
            assertTrue(summary("settings_update_key").startsWith("Last checked on "));
            assertNull(dialogMessage());
        }
        // a missing version file: the check failed and is neither shown nor stored as done
        prefs().edit().putString("city_update_key", "http://tours.example/city/xx/version.txt").remove("last_update").commit();
        // With an address whose version file is missing, the summary shows the common error and
        // last_update stays unset.
        tap("settings_update_key");
        waitFor(() -> text(R.string.common_error).equals(summary("settings_update_key")));
        assertEquals(-1, prefs().getLong("last_update", -1));
        assertNull(dialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void offWifiAWarningComesFirstThenANewVersionOffersTheDownload() throws Exception {
        installCity();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabasePath(), null, 0);
        // Lowering the stored version below the one offered makes the check find an update.
        db.execSQL("UPDATE metadata SET value = '1' WHERE name = 'version'"); // the stand-in serves 2
        db.close();
        openSettings(false);
        tap("settings_update_key");
        // Off Wi-Fi a warning dialog appears first. Declining it leaves the summary unknown, so no
        // check ran.
        assertEquals(text(R.string.wifi_off), dialogMessage());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(text(R.string.update_unknown), summary("settings_update_key"));

        tap("settings_update_key");
        // Accepting the warning runs the check; the update dialog's positive button then opens the
        // download for the current language.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(R.string.update_avaible).equals(dialogMessage()));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("en", next.getStringExtra("FORCE_LANG"));
    }

    private static void setOperator(String network, String sim) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator(network);
        shadowOf(telephony).setSimOperator(sim);
    }

    /** Picks a language on the first run's picker; returns the screen then shown. */
    private static Object pick(int language) throws Exception {
        // Builds a fresh first-run picker on each call and clicks the language view by id. It
        // returns the fragment then in download_container: HomeLanguageFragment when the flow
        // stopped, HomeConnectivityFragment when it went on.
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        download.findViewById(language).performClick();
        waitFor(() -> true);
        return download.getSupportFragmentManager().findFragmentById(R.id.download_container);
    }

    /** Picks Русский in the settings; returns the started activity, if any. */
    private Intent changeLanguage() throws Exception {
        openSettings(true);
        pickLanguage(1);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Taps play on the clock tower; true when its narration was loaded for the player. */
    private static boolean play() throws Exception {
        // Turns autoplay off so playback starts only from the button. The media info provider
        // gives every source a 66-second length so the shadow player can prepare it.
        prefs().edit().putBoolean("settings_autoplay_key", false).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(66000, 0));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("POI_ID", "1")).setup().get();
        waitFor(() -> details.findViewById(R.id.audio_controls).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.playPauseBtn).performClick();
        waitFor(() -> details.findViewById(R.id.playPauseBtn).isEnabled());
        // Success is judged by a file in the cache directory whose name contains the checked
        // string.
        return Arrays.toString(details.getCacheDir().list()).contains("naration");
    }

    @Test
    public void anotherOperatorGetsTheDialogsAndGoesNoFurther() throws Exception {
        installCity();
        setOperator("29701", "22001"); // a Serbian SIM on another Montenegrin network
        // With this code pair, choosing Русский is stopped with a dialog while choosing the "me"
        // language proceeds.
        assertTrue(pick(R.id.lang_ru_menu) instanceof HomeLanguageFragment);
        assertEquals(text(R.string.switch_to_mtel_sr), dialogMessage());
        assertTrue(pick(R.id.lang_me_menu) instanceof HomeConnectivityFragment); // "me" is not checked

        setOperator("29701", "29701"); // that operator's own SIM
        assertNull(changeLanguage());
        assertEquals(text(R.string.switch_to_mtel_en), dialogMessage());

        setOperator("29702", "25001"); // a Russian SIM
        // Here the narration is not loaded and the matching dialog is shown instead.
        assertFalse(play());
        assertEquals(text(R.string.switch_to_mtel_ru), dialogMessage());

        setOperator("29703", "29702"); // another operator's SIM on our network
        assertTrue(pick(R.id.lang_en_menu) instanceof HomeLanguageFragment);
        assertEquals(text(R.string.mtel_only), dialogMessage());
    }

    @Test
    public void ourOrAForeignOperatorProceeds() throws Exception {
        installCity();
        setOperator("29703", "29703");
        assertTrue(pick(R.id.lang_ru_menu) instanceof HomeConnectivityFragment);
        setOperator("22001", "22001");
        assertEquals(DownloadActivity.class.getName(), changeLanguage().getComponent().getClassName());
        assertTrue(play());
        assertNull(dialogMessage());
    }

    @Test
    public void operatorCodes() throws Exception {
        installCity();
        DataBaseHelper helper = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // network, SIM -> isPotentialCustomer, isOtherCustomer
        String[][] cases = {{"29701", "22001", "22001", "false"}, {"29702", "29701", "29701", "true"},
                {"29701", "29703", null, "false"}, {"26201", "29702", null, "true"},
                {"29703", "29703", null, "false"}, {"", "", null, "false"}};
        for (String[] c : cases) {
            setOperator(c[0], c[1]);
            // Arrays.toString(c) as the message names the failing row.
            assertEquals(Arrays.toString(c), c[2], helper.isPotentialCustomer());
            assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[3]), helper.isOtherCustomer());
        }
    }
}
