/*
 * Opens DetailsActivity for places in the English city database and checks its text, photos,
 * trivia, narration playback, gallery overlay and back key. setUp() makes ShadowMediaPlayer report
 * 66000 ms for any source and records each player the app creates in players, so state() can read
 * the narration player's state. open() starts the screen with the place id and distance extras,
 * then waits until photos appear or the photo strip is hidden. blob() and execSql() open the same
 * database file directly to read raw resources rows or change them before a screen is opened
 * again.
 */
package hub.mnetalking.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hub.mnetalking.com.activities.DetailsActivity;
import hub.mnetalking.com.activities.TourActivity;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.models.Tour;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * A place's details (sample place 1: two photos, narration over 1,000,000 bytes, two trivia,
 * a tour nearby; place 4: one photo, no narration, no trivia).
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppTest {

    /**
     * An instance field, so each test starts with an empty list of players.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // JUnit runs AppTest's @Before first, so this copy lands after the old database has been
        // deleted.
        installCityDatabase("en");
        // A 66000 ms duration with no preparation delay for any data source the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(66000, 0));
        // Every player the app builds is added here in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static DetailsActivity open(String id, String distance) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("POI_ID", id).putExtra("POI_DISTANCE", distance);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        ViewPager photos = details.findViewById(R.id.poi_photos);
        // Photos load in the background; a place with no photo hides the wrapper instead, so
        // waiting on the pager alone would time out.
        waitFor(() -> photos.getChildCount() > 0
                || details.findViewById(R.id.photos_wrapper).getVisibility() == View.GONE);
        return details;
    }

    private State state() {
        // The narration player is taken to be the first one created; throws if none exists yet.
        return players.get(0).getState();
    }

    private static byte[] blob(String resourceId) {
        // Flags 0 opens the file read-write, beside the helper's own connection.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabasePath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT data FROM resources WHERE _id = ?", new String[] {resourceId})) {
            // The id is taken to exist; an empty cursor would fail in getBlob.
            c.moveToFirst();
            return c.getBlob(0);
        } finally {
            // Runs after try-with-resources has closed the cursor, so the database closes last.
            db.close();
        }
    }

    private static void execSql(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabasePath(), null, 0);
        // Changes reach the file at once, so a screen opened afterwards reads them.
        db.execSQL(sql);
        db.close();
    }

    @Test
    public void detailsShowThePlacePlayItsNarrationAndOpenItsTour() throws Exception {
        DetailsActivity details = open("1", "120m");
        assertEquals("Sahat kula", ((TextView) details.findViewById(R.id.poi_title)).getText().toString());
        assertEquals("The clock tower of Stara Varoš, built in the 17th century.",
                ((TextView) details.findViewById(R.id.poi_text)).getText().toString().trim());
        TextView distance = details.findViewById(R.id.poi_distance);
        assertEquals(View.VISIBLE, distance.getVisibility());
        // The distance text is shown exactly as passed in the intent.
        assertEquals("120m", distance.getText().toString());
        ViewPager photos = details.findViewById(R.id.poi_photos);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.poi_photo_title).getVisibility());
        ImageView photo = photos.getChildAt(0).findViewById(R.id.photo);
        // The first page's image loads asynchronously.
        waitFor(() -> photo.getDrawable() != null);

        // trivia rows alternate their two layouts
        ViewGroup trivia = details.findViewById(R.id.trivia_holder);
        waitFor(() -> trivia.getChildCount() > 0); // the trivia's own task
        // Place 1 has exactly two trivia rows.
        assertEquals(2, trivia.getChildCount());
        assertEquals("The tower clock was brought from Italy.",
                ((TextView) trivia.getChildAt(0).findViewById(R.id.poi_trivia)).getText().toString());
        assertEquals(details.getResources().getColor(R.color.trivia_bg),
                ((ColorDrawable) trivia.getChildAt(0).getBackground()).getColor());
        assertEquals(details.getResources().getColor(R.color.trivia_bg_alt),
                ((ColorDrawable) trivia.getChildAt(1).getBackground()).getColor());

        // narration: autoplay is on while no setting is stored; it writes the blob to a temp file
        // and plays it
        assertEquals(View.VISIBLE, details.findViewById(R.id.audio_controls).getVisibility());
        // Autoplay is on because no setting is stored in this test.
        waitFor(() -> state() == State.STARTED);
        File[] temp = details.getCacheDir().listFiles((dir, name) -> name.startsWith("naration"));
        // Exactly one temp file whose name starts with "naration" in the cache directory.
        assertEquals(1, temp.length);
        // Its bytes equal resource 3's blob, so the whole narration was written.
        assertArrayEquals(blob("3"), Files.readAllBytes(temp[0].toPath()));

        // street view once the tour server answers
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        // The street view item turns visible only after the tour answer arrives.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_street_view).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_street_view, 0);
        Intent tour = shadowOf(details).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        // The tour passed on is the one the server returned for this place.
        assertEquals("101", tour.<Tour>getParcelableExtra("tour").id);
    }

    @Test
    public void playPausesStopsAndPlaysAgainAfterStop() throws Exception {
        DetailsActivity details = open("1", null);
        View play = details.findViewById(R.id.playPauseBtn);
        waitFor(() -> state() == State.STARTED);
        // Pause and resume take effect at once; a play after stop is waited for instead.
        play.performClick();
        assertEquals(State.PAUSED, state());
        play.performClick();
        assertEquals(State.STARTED, state());
        details.findViewById(R.id.stopBtn).performClick();
        assertEquals(State.STOPPED, state());
        play.performClick();
        waitFor(() -> state() == State.STARTED);
    }

    @Test
    public void autoplayTurnedOffLeavesTheNarrationToPlay() throws Exception {
        // commit() writes synchronously, so the screen reads false when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_autoplay_key", false).commit();
        DetailsActivity details = open("1", null);
        assertEquals(View.VISIBLE, details.findViewById(R.id.audio_controls).getVisibility());
        // The player exists but has not been started.
        assertEquals(State.IDLE, state());
        details.findViewById(R.id.playPauseBtn).performClick();
        waitFor(() -> state() == State.STARTED);
    }

    @Test
    public void audioChunksMakeUpTheWholeBlob() {
        DataBaseHelper helper = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
        byte[] narration = blob("3");
        // Over 1,000,000 bytes, so the narration is read in more than one chunk.
        assertTrue(narration.length > 1000000);
        assertArrayEquals(narration, helper.getAudioArray("3"));
        // a blob of exactly one chunk: the extra read past its end adds nothing
        execSql("UPDATE resources SET data = randomblob(1000000) WHERE _id = 6");
        assertArrayEquals(blob("6"), helper.getAudioArray("6"));
    }

    @Test
    public void photoStripAndControlsFollowThePlacesData() throws Exception {
        // one photo, no narration, no trivia, no distance
        DetailsActivity details = open("4", null);
        assertEquals("Dvorac Petrovića", ((TextView) details.findViewById(R.id.poi_title)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.photos_wrapper).getVisibility());
        // With one photo the photo title is hidden, though the strip still shows.
        assertEquals(View.GONE, details.findViewById(R.id.poi_photo_title).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.audio_controls).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.poi_distance).getVisibility());
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.trivia_holder)).getChildCount());

        // no photo at all: no photo strip
        execSql("DELETE FROM resources WHERE poi_id = 4 AND type = 0");
        // A fresh screen, since the one already open loaded its photos before the delete.
        details = open("4", null);
        assertEquals(View.GONE, details.findViewById(R.id.photos_wrapper).getVisibility());
    }

    @Test
    public void galleryOpensOnTheTappedPhotoAndClosesOnBackOrCloseButton() throws Exception {
        DetailsActivity details = open("1", null);
        ViewPager photos = details.findViewById(R.id.poi_photos);
        ViewPager gallery = details.findViewById(R.id.poi_gallery);
        View holder = details.findViewById(R.id.poi_gallery_holder);
        // Without animation, so the current item changes at once.
        photos.setCurrentItem(1, false);
        photos.getChildAt(0).findViewById(R.id.photo).performClick();
        assertEquals(View.VISIBLE, holder.getVisibility());
        // The gallery opens on the strip's current page, 1.
        assertEquals(1, gallery.getCurrentItem());
        // The action bar hides while the gallery covers the screen.
        assertFalse(details.getSupportActionBar().isShowing());

        // back closes the gallery on the page it shows, not the screen
        gallery.setCurrentItem(0, false);
        pressBack(details);
        assertEquals(View.GONE, holder.getVisibility());
        // The strip moves to the page the gallery showed when it closed.
        assertEquals(0, photos.getCurrentItem());
        assertTrue(details.getSupportActionBar().isShowing());
        assertFalse(details.isFinishing());

        photos.getChildAt(0).findViewById(R.id.photo).performClick();
        details.findViewById(R.id.gallery_close_btn).performClick();
        assertEquals(View.GONE, holder.getVisibility());

        // with the gallery closed, back leaves the screen
        pressBack(details);
        assertTrue(details.isFinishing());
    }

    private static void pressBack(DetailsActivity activity) {
        // The activity acts on back only when an up follows a down it saw, so both are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
