package hub.mnetalking.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.squareup.picasso.Picasso;

import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.models.ApplicationData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the app's tests: the city database file, the main looper, and the app-wide
 * singletons and statics, which outlive one test's application.
 */
public abstract class AppTest {

    /**
     * The external storage folder and a late background task of another test can outlive it: no
     * city database and no singleton is left from another test.
     */
    @Before
    public void removeCityDatabase() throws Exception {
        resetSingletons();
        File folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName());
        new File(folder, DataBaseHelper.DB).delete();
        new File(folder, DataBaseHelper.DB_TEMP).delete();
    }

    @After
    public void resetSingletons() throws Exception {
        // a task a test's screens left queued would open the next test's database before its copy
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(20, TimeUnit.SECONDS);
        Field helper = DataBaseHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DataBaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        Field data = ApplicationData.class.getDeclaredField("instance");
        data.setAccessible(true);
        data.set(null, null);
        // receivers of activities that finished without being destroyed stay in the app-wide
        // broadcast manager
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        MneTalking.setLastKnownLocation(null);
        // Picasso's singleton is bound to an earlier test's application
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        Picasso old = (Picasso) picasso.get(null);
        picasso.set(null, null);
        if (old != null) {
            old.shutdown();
        }
    }

    /**
     * Puts the stand-in's city database of the given language where DataBaseHelper reads it.
     */
    protected static void installCityDatabase(String lang) throws Exception {
        StandIn.start();
        File target = new File(DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabasePath());
        target.getParentFile().mkdirs();
        Files.copy(Paths.get(StandIn.DATA_DIR, "city", lang, "db.sqlite"), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Runs the main looper until the condition holds, while background tasks and the network work.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The map draws the point inside its view once its moves have ended: the point lies within the
     * middle half of the part of the map that the view shows, so a pin standing on it shows too.
     */
    protected static void assertShownOnMap(MapView map, IGeoPoint point) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // drawn as a frame draws it: its holder moves it on along its scroll, then it draws
        View holder = (View) map.getParent();
        holder.draw(new Canvas(Bitmap.createBitmap(holder.getWidth(), holder.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(map.getBoundingBox().increaseByScale(0.5f).contains(point));
    }
}
