/*
 * Robolectric tests that drive the first run of the app. HomeActivity hands over to
 * DownloadActivity, whose fragments pick a language, show the Wi-Fi state set through the shadow
 * ConnectivityManager, and run a downloader thread that fills DataBaseHelper.DB_TEMP and then
 * replaces DataBaseHelper.DB. The tests keep pace with that thread through the main looper. They
 * call idle, step with runOneTask, or hold the main message queue's monitor so the thread cannot
 * post while the test acts. Files served from StandIn.DATA_DIR or placed in the app's folder are
 * swapped for a test and put back in finally blocks, so later tests see them unchanged.
 */
package hub.mnetalking.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hub.mnetalking.com.activities.DownloadActivity;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.fragments.HomeConnectivityFragment;
import hub.mnetalking.com.fragments.HomeDownloadFragment;
import hub.mnetalking.com.fragments.SettingsFragment;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.helpers.StringHelper;
import hub.mnetalking.com.models.ApplicationData;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The first run: language picker, connectivity screen, download and import of the city
 * database from the stand-in, then home; cancel, a refused download, skip and the settings'
 * FORCE_LANG start.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTest {

    /**
     * Written by the worker threads' uncaught-exception handlers while the test thread reads it,
     * hence a copy-on-write list. assertEndsQuietly expects it to print as "[]".
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    @Test
    public void firstRunDownloadsImportsAndOpensHome() throws Exception {
        // Must run before the download click, so the city files under StandIn.DATA_DIR can be
        // fetched.
        StandIn.start();
        setWifi(true);
        // With no city database installed, the launcher starts the download screen. Its started
        // intent builds DownloadActivity, so that screen gets exactly what the launcher sends.
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The language click commits a fragment change on the main looper; idle() runs it before
        // the connectivity texts are read.
        download.findViewById(R.id.lang_ru_menu).performClick();
        idle();

        assertEquals(download.getString(R.string.home_wifi_on), text(download, R.id.connectivity_text));
        assertEquals(View.GONE, download.findViewById(R.id.download_btn_mobile).getVisibility());
        // On the mobile button's size label, the number and the unit sit on separate lines.
        assertEquals("2\nMB", text(download, R.id.download_mobile_size));
        download.findViewById(R.id.download_btn).performClick();
        ProgressBar progress = (ProgressBar) download.findViewById(R.id.downloadProgress);
        // The download screen finishes itself only after the import, so this wait covers both the
        // download and the import.
        waitFor(download::isFinishing);
        // the city's info pages in the chosen language shown beside the progress
        assertEquals(3, ((ViewPager) download.findViewById(R.id.info_pager)).getAdapter().getCount());

        // The progress bar counts kilobytes with integer division. For example, a 2,100,000-byte
        // file gives 2100000 / 1024 = 2050 as its max.
        long size = new File(StandIn.DATA_DIR, "city/ru/db.sqlite").length();
        assertEquals(size / 1024, progress.getMax());
        assertEquals(download.getString(R.string.download_complete), text(download, R.id.progress_percent));
        // After a successful import, the temporary download file no longer exists.
        assertFalse(new File(folder(), DataBaseHelper.DB_TEMP).exists());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(download);
        assertEquals("ru", prefs.getString(MneTalking.SETTINGS_LANGUAGE_KEY, null));
        assertEquals("http://tours.example/city/ru/version.txt",
                prefs.getString(MneTalking.SETTINGS_CITY_UPDATE_URL, null));
        // The last-update time must lie within a minute of now, so it was stamped during this
        // test.
        assertTrue(Math.abs(System.currentTimeMillis() - prefs.getLong(MneTalking.SETTINGS_LAST_UPDATE, 0)) < 60000);
        // Column 1 of getDbLang's cursor holds the language of the database now installed.
        // try-with-resources closes the cursor.
        try (Cursor lang = DataBaseHelper.getInstance(download).getDbLang()) {
            assertEquals("ru", lang.getString(1));
        }

        // After the import, the next activity started is home, and building it shows that it
        // accepts the new database. More than one list row means places were read from that
        // database.
        Intent next = shadowOf(download).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertFalse(home.isFinishing());
        waitFor(() -> ((ListView) home.findViewById(R.id.list)).getCount() > 1);
    }

    @Test
    public void withoutWifiTheMobileDownloadIsOfferedAndSkipFinishes() {
        // Set before the activity is built, so its first look at the network already sees Wi-Fi
        // off.
        setWifi(false);
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        download.findViewById(R.id.lang_me_menu).performClick();
        idle();
        assertEquals(download.getString(R.string.home_wifi_off), text(download, R.id.connectivity_text));
        assertEquals(View.GONE, download.findViewById(R.id.download_btn).getVisibility());
        assertEquals(View.VISIBLE, download.findViewById(R.id.download_btn_mobile).getVisibility());

        // the screen follows the connectivity broadcasts while shown
        setWifi(true);
        // The broadcast is sent by hand after the network info changes, so the screen's receiver
        // reads the state again.
        download.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(download.getString(R.string.home_wifi_on), text(download, R.id.connectivity_text));

        // Skipping finishes the screen without any download.
        download.findViewById(R.id.skip_btn).performClick();
        assertTrue(download.isFinishing());
    }

    @Test
    public void cancelResetsTheProgressDeletesThePartialFileAndGoesBack() throws Exception {
        StandIn.start();
        setWifi(true);
        // a large city file, so that the download still runs when cancel is clicked
        Path served = Paths.get(StandIn.DATA_DIR, "city", "me", "db.sqlite");
        Path away = served.resolveSibling("db.away");
        Files.move(served, away);
        try {
            try (RandomAccessFile big = new RandomAccessFile(served.toFile(), "rw")) {
                big.setLength(512L << 20);
            }
            final File temp = new File(folder(), DataBaseHelper.DB_TEMP);
            DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
            download.findViewById(R.id.lang_me_menu).performClick();
            idle();
            download.findViewById(R.id.download_btn).performClick();
            ProgressBar progress = (ProgressBar) download.findViewById(R.id.downloadProgress);
            TextView percent = (TextView) download.findViewById(R.id.progress_percent);
            // one message at a time, up to the first chunk
            Looper main = Looper.getMainLooper();
            // One 20-second deadline bounds both stepping loops below.
            long end = System.currentTimeMillis() + 20000;
            // Each runOneTask handles a single main-thread message. The loop stops at the first
            // progress update, while most of the file is still unread.
            while (progress.getProgress() == 0 && System.currentTimeMillis() < end) {
                shadowOf(main).runOneTask();
            }
            // while the queue is held the downloader cannot post, so the screen shows the cancel
            synchronized (main.getQueue()) {
                // A partial download already exists on disk at this point.
                assertTrue(temp.exists());
                download.findViewById(R.id.cancel_download_btn).performClick();
                String canceled = download.getString(R.string.download_canceled);
                // The loop runs the messages the cancel click posted until the percent text reads
                // as canceled, bounded by the same deadline.
                while (!canceled.equals(percent.getText().toString()) && System.currentTimeMillis() < end) {
                    shadowOf(main).runOneTask();
                }
                assertEquals(canceled, percent.getText().toString());
                // The cancel resets the progress to 0 and brings the connectivity fragment back.
                assertEquals(0, progress.getProgress());
                assertTrue(current(download) instanceof HomeConnectivityFragment);
            }
            // Once the queue is released, the downloader can go on and delete its partial file. No
            // database is installed, and no next activity is started.
            waitFor(() -> !temp.exists());
            assertFalse(new File(folder(), DataBaseHelper.DB).exists());
            assertNull(shadowOf(download).getNextStartedActivity());
        } finally {
            // The big file is deleted first because Files.move without REPLACE_EXISTING fails when
            // the target exists.
            Files.deleteIfExists(served);
            Files.move(away, served);
        }
    }

    @Test
    public void aLanguageChangeInTheSettingsReplacesTheCityDatabase() throws Exception {
        // An English database is installed first, so that picking Russian in the settings replaces
        // it.
        installCityDatabase("en");
        setWifi(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drawer position 1 opens the settings section; idle() runs that fragment transaction.
        shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(1);
        idle();
        SettingsFragment settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // what the list's dialog does when the user picks a language
        Preference language = settings.findPreference(MneTalking.SETTINGS_LANGUAGE_KEY);
        // The preference's change listener is called directly with "ru", as the list dialog would
        // call it.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "ru");
        Intent next = shadowOf(home).getNextStartedActivity();
        // The chosen language travels in the FORCE_LANG extra of the intent the settings start.
        assertEquals("ru", next.getStringExtra("FORCE_LANG"));

        final DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        // With FORCE_LANG set, the download screen skips the language picker and opens straight on
        // the connectivity fragment.
        assertTrue(current(download) instanceof HomeConnectivityFragment);
        // Wi-Fi is off, so the mobile download button is the one offered.
        download.findViewById(R.id.download_btn_mobile).performClick();
        waitFor(download::isFinishing);
        try (Cursor lang = DataBaseHelper.getInstance(download).getDbLang()) {
            assertEquals("ru", lang.getString(1));
        }
        assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(download)
                .getString(MneTalking.SETTINGS_LANGUAGE_KEY, null));
    }

    @Test
    public void aRefusedDownloadShowsTheErrorAndGoesBack() throws Exception {
        StandIn.start();
        setWifi(true);
        folder(); // the launcher's DataBaseHelper makes the app's folder
        final DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        download.findViewById(R.id.lang_en_menu).performClick();
        idle();
        // The English file is removed only after the language pick and before the download click.
        // The request for it then finds nothing, and the finally block puts the file back.
        Path served = Paths.get(StandIn.DATA_DIR, "city", "en", "db.sqlite");
        Path away = served.resolveSibling("db.away");
        Files.move(served, away);
        try {
            download.findViewById(R.id.download_btn).performClick();
            final TextView percent = (TextView) download.findViewById(R.id.progress_percent);
            waitFor(() -> current(download) instanceof HomeConnectivityFragment);
            // The percent text shows the downloader's error message, and a toast shows the app's
            // download error.
            assertEquals("file not found", percent.getText().toString());
            assertEquals(download.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        } finally {
            Files.move(away, served);
        }
        // After a failed download, the screen stays open and no database has been installed.
        assertFalse(download.isFinishing());
        assertFalse(new File(folder(), DataBaseHelper.DB).exists());
    }

    @Test
    public void progressTextsAndLanguageIndex() {
        // kilobytes, as the downloader reports them; no content length gives a max of 0
        assertEquals("50%", StringHelper.percentage(704, 1408));
        assertEquals("99%", StringHelper.percentage(1407, 1408));
        assertEquals("0%", StringHelper.percentage(4, 0));
        // Kilobytes become megabytes with one decimal: 1408 / 1024 = 1.375 shows as "1.4 MB", and
        // 2560 / 1024 shows as "2.5 MB".
        assertEquals("1.4 MB", StringHelper.kb2mb(1408));
        assertEquals("2.5 MB", StringHelper.kb2mb(2560));

        ApplicationData data = ApplicationData.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(data.getCityList("en").get(0).getUrl().endsWith("/en/db.sqlite"));
        // The language lookup ignores case ("ME" finds the "me" file), and "sr" is served the "me"
        // database.
        assertTrue(data.getCityList("ME").get(0).getUrl().endsWith("/me/db.sqlite"));
        assertTrue(data.getCityList("ru").get(0).getUrl().endsWith("/ru/db.sqlite"));
        assertTrue(data.getCityList("sr").get(0).getUrl().endsWith("/me/db.sqlite"));
        for (String lang : new String[] {"en", "me", "ru"}) {
            // assertSame requires the list entry's info and getCityInfo to be the same object, not
            // merely equal ones.
            assertSame(data.getCityList(lang).get(0).getInfo(), data.getCityInfo(lang, 0));
        }
    }

    @Test
    public void anImportThatCannotReplaceTheDatabaseShowsTheErrorAndGoesBack() throws Exception {
        StandIn.start();
        setWifi(true);
        // a folder in the database's place, which the downloaded file cannot be moved onto
        File blocked = new File(folder(), DataBaseHelper.DB);
        new File(blocked, "inside").mkdirs();
        try {
            final DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
            download.findViewById(R.id.lang_en_menu).performClick();
            idle();
            download.findViewById(R.id.download_btn).performClick();
            // The worker is fetched, and its handler installed, before the failing import can
            // throw.
            Thread worker = downloader(download);
            waitFor(() -> current(download) instanceof HomeConnectivityFragment);
            assertEquals(download.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
            assertFalse(download.isFinishing());
            // The worker must end within 20 seconds and leave no uncaught exception.
            assertEndsQuietly(worker);
        } finally {
            new File(blocked, "inside").delete();
            blocked.delete();
        }
    }

    @Test
    public void aCancelWhileConnectingEndsTheDownloaderQuietly() throws Exception {
        StandIn.start();
        setWifi(true);
        final DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        download.findViewById(R.id.lang_en_menu).performClick();
        idle();
        Looper main = Looper.getMainLooper();
        Thread worker;
        // while the queue is held the downloader cannot post that it connects, nor go on
        synchronized (main.getQueue()) {
            download.findViewById(R.id.download_btn).performClick();
            worker = downloader(download);
            download.findViewById(R.id.cancel_download_btn).performClick();
            while (!(current(download) instanceof HomeConnectivityFragment)) {
                shadowOf(main).runOneTask();
            }
        }
        assertEndsQuietly(worker);
        assertFalse(new File(folder(), DataBaseHelper.DB_TEMP).exists());
        assertFalse(new File(folder(), DataBaseHelper.DB).exists());
    }

    /** The download screen's worker thread, once started; what it leaves uncaught goes to uncaught. */
    private Thread downloader(DownloadActivity download) throws Exception {
        // downloaderThread is a private field of HomeDownloadFragment, read by reflection. The
        // loop runs main-thread messages until the fragment has set it, and current() is asked
        // again each time in case the fragment changed.
        Field field = HomeDownloadFragment.class.getDeclaredField("downloaderThread");
        field.setAccessible(true);
        Thread worker;
        while ((worker = (Thread) field.get(current(download))) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The handler is set after the thread has started, so it catches only what is thrown from
        // here on.
        worker.setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        return worker;
    }

    private void assertEndsQuietly(Thread worker) throws Exception {
        // isAlive() after join shows that the thread ended within the 20 seconds. idle() runs
        // anything it posted last, before the uncaught list is checked.
        worker.join(20000);
        assertFalse(worker.isAlive());
        idle();
        assertEquals("[]", uncaught.toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setWifi(boolean connected) {
        // Only the Wi-Fi network info is replaced: subtype 0, available, and CONNECTED or
        // DISCONNECTED in both its detailed and its plain state.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static String text(DownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment current(DownloadActivity activity) {
        // Pending fragment transactions are run first, so a fragment that was just committed is
        // the one found in the container.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.download_container);
    }

    private static File folder() {
        // The app's folder is the parent directory of the database path from DataBaseHelper.
        return new File(DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabasePath()).getParentFile();
    }
}
