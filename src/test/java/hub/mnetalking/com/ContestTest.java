/*
 * Drives HomeActivity's contest tab under Robolectric, with Facebook requests handled by
 * FacebookRequestShadow and the posts kept in a JSON store file that each test writes beforehand
 * and may rewrite midway to change what the app gets next. contestTab() installs the city
 * database, writes the store, optionally opens a Facebook session carrying the given permissions,
 * and builds the screen. The other helpers find the grid's adapter and on-screen cells, drag the
 * grid to trigger paging, and answer the SDK's LoginActivity via reflection. logOut after each
 * test clears the SDK session, so the next test starts logged out.
 */
package hub.mnetalking.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.droid4you.util.cropimage.CropImageActivity;
import com.etsy.android.grid.HeaderViewListAdapter;
import com.etsy.android.grid.StaggeredGridView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.google.gson.Gson;

import hub.mnetalking.com.activities.CompetitionDetail;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.adapters.CompetitionAdapter;
import hub.mnetalking.com.fragments.ContestFragment;
import hub.mnetalking.com.fragments.PublishPostDialog;
import hub.mnetalking.com.models.CompetitionItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The contest tab against the Graph stand-in. Sign-in itself is Facebook's: the tests open
 * the session with the SDK's own openActiveSessionWithAccessToken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookRequestShadow.class, instrumentedPackages = "com.facebook", qualifiers = "w360dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContestTest extends AppTest {
    /**
     * Written by store() and reread by stored(); the tests rewrite it between steps, so a reload,
     * a further page or a like meets different posts than the first load did.
     */
    private static final Path STORE = Paths.get(StandIn.DATA_DIR, "contest.json");

    @After
    public void logOut() {
        // the SDK caches the token: each test starts logged out
        if (Session.getActiveSession() != null) {
            // Clearing the token information as well as closing keeps a cached token from
            // reopening a session in the next test.
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        // With no active session left, contestTab() without permissions really shows the
        // logged-out state.
        Session.setActiveSession(null);
    }

    private static AccessToken token(String... permissions) {
        // The token expires 86400000 ms (one day) after now and carries only the permissions
        // passed in; whether publish_actions is among them decides whether a like or an upload
        // first starts LoginActivity.
        return AccessToken.createFromExistingAccessToken("standin-token", new Date(System.currentTimeMillis() + 86400000L),
                new Date(), AccessTokenSource.TEST_USER, Arrays.asList(permissions));
    }

    /** The stand-in's store: its first n posts (newest first), past its 25 older copies of them. */
    private static void store(int n) throws Exception {
        // The fixture must hold at least 25 posts, since indices up to 24 are read from it.
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/contest.json")), "UTF-8"));
        JSONArray posts = new JSONArray();
        for (int i = 0; i < n; i++) {
            // Indices cycle through the 25 fixture posts: for n = 26, i = 25 reuses post 0.
            JSONObject post = all.getJSONObject(i % 25);
            // Beyond the first 25, each post is a copy with its own id and a time that falls as i
            // grows: i = 25 gives id ending "_875" and time 1425000000 - 25. Copying through
            // toString() is needed because put() changes the object in place, and the original
            // already sits in posts at index i % 25.
            posts.put(i < 25 ? post : new JSONObject(post.toString()).put("id", "302102913206678_" + (900 - i)).put("time", 1425000000 - i));
        }
        // Replaces the whole store; store(0) leaves an empty array.
        Files.write(STORE, posts.toString().getBytes("UTF-8"));
    }

    private static JSONObject stored(int index) throws Exception {
        // Reads the file again on each call, so it sees what like and upload requests wrote during
        // the test.
        return new JSONArray(new String(Files.readAllBytes(STORE), "UTF-8")).getJSONObject(index);
    }

    /** Home on the contest tab with the store's first n posts, logged in with these permissions, if any. */
    private static HomeActivity contestTab(int posts, String... permissions) throws Exception {
        // Also starts StandIn, and the database must be in place before HomeActivity is created.
        installCityDatabase("en");
        store(posts);
        // No permissions means no session, so the tab stays logged out.
        if (permissions.length > 0) {
            Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), token(permissions), null);
        }
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Only a logged-in tab loads a first page; waiting while logged out would time out after
        // 20 seconds.
        if (permissions.length > 0) {
            waitFor(() -> feed(home).getCount() > 0);
        }
        return home;
    }

    private static StaggeredGridView grid(Activity home) {
        // The id names the StaggeredGridView inside the contest tab's layout.
        return (StaggeredGridView) home.findViewById(R.id.grid_view);
    }

    private static CompetitionAdapter feed(Activity home) {
        // The grid has header views, so its adapter is a HeaderViewListAdapter; unwrapping gives
        // CompetitionAdapter, whose positions count posts from 0 with no headers.
        return (CompetitionAdapter) ((HeaderViewListAdapter) grid(home).getAdapter()).getWrappedAdapter();
    }

    /** The grid's view of post i. */
    private static View cell(Activity home, int i) {
        StaggeredGridView grid = grid(home);
        // Only laid-out cells are children, in screen order, so the post is found by position
        // rather than by child index.
        for (int c = 0; c < grid.getChildCount(); c++) {
            // Grid positions count the headers first, so post i sits at i plus the header count.
            if (grid.getPositionForView(grid.getChildAt(c)) == i + grid.getHeaderViewsCount()) {
                return grid.getChildAt(c);
            }
        }
        // A post scrolled out of view has no child view, so tests reading it must keep it on
        // screen.
        throw new AssertionError("post " + i + " is not on screen");
    }

    private static String likes(Activity home, int i) {
        // The label holds count and noun together, such as "7 likes" or "1 like".
        return ((Button) cell(home, i).findViewById(R.id.like_btn)).getText().toString();
    }

    /** A finger dragging the grid up, screen after screen. */
    private static void dragToTheEnd(Activity home) throws Exception {
        View grid = grid(home);
        // Each drag starts 5 px above the grid's bottom edge, in the middle of its width.
        float x = grid.getWidth() / 2f, from = grid.getHeight() - 5;
        // Fifteen drags are made whatever happens; nothing checks that the end of the list was
        // reached.
        for (int drag = 0; drag < 15; drag++) {
            long t = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int i = 1; i <= 10; i++) {
                // Ten moves 20 ms apart carry the finger to the top: with a height of 1000, from =
                // 995 and move 5 lands at y = 497.5, move 10 at y = 0.
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, from - from * i / 10, 0));
            }
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, 0, 0));
            // Each drag's scroll and any load it starts run on the main looper; the sleep gives
            // the request's background thread time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loggedOutShowsTheLoginButtonThenASessionLoadsTheFeed() throws Exception {
        HomeActivity home = contestTab(25);
        // Logged out: the login button and its note show and the share button is hidden, in
        // shown()'s order.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE), shown(home));
        Session.openActiveSessionWithAccessToken(home, token("public_profile"), null);
        // The first page holds 20 of the 25 stored posts.
        waitFor(() -> feed(home).getCount() == 20);
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), shown(home));
        // Post 2 carries the winner flag and post 1 does not; the like counts on these two lines
        // come from the fixture.
        assertEquals(View.GONE, cell(home, 1).findViewById(R.id.winner_flag).getVisibility());
        assertEquals(View.VISIBLE, cell(home, 2).findViewById(R.id.winner_flag).getVisibility());
        assertEquals("7 likes", likes(home, 1));
        assertEquals("1 like", likes(home, 2));
    }

    private static List<Integer> shown(Activity home) {
        // Order: login button, login note, share button.
        return Arrays.asList(home.findViewById(R.id.authButton).getVisibility(),
                home.findViewById(R.id.fb_login_info).getVisibility(), home.findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsOlderPagesUntilAShortOne() throws Exception {
        HomeActivity home = contestTab(25, "public_profile");
        dragToTheEnd(home);
        // The second page brings the remaining 5, and post 20 matches the store's post 20, so
        // paging continues in store order.
        waitFor(() -> feed(home).getCount() == 25);
        assertEquals(stored(20).getString("id"), feed(home).getItem(20).post_id);
        // One more post now exists, but the last page held 5, fewer than 20, so paging has stopped
        // and the count stays 25.
        store(26);
        dragToTheEnd(home);
        assertEquals(25, feed(home).getCount());
    }

    /** Paging stops after a short first page too, and a reload starts it again. */
    @Test
    public void aShortFirstPageStopsPagingUntilAReload() throws Exception {
        HomeActivity home = contestTab(12, "public_profile");
        // The store grows, but the first page of 12 already stopped paging.
        store(25);
        dragToTheEnd(home);
        assertEquals(12, feed(home).getCount());
        shadowOf(home).clickMenuItem(R.id.action_reload);
        // Reloading starts over with a full first page of 20, and paging resumes.
        waitFor(() -> feed(home).getCount() == 20);
        dragToTheEnd(home);
        waitFor(() -> feed(home).getCount() == 25);
    }

    @Test
    public void reloadReplacesTheList() throws Exception {
        HomeActivity home = contestTab(25, "public_profile");
        store(3);
        shadowOf(home).clickMenuItem(R.id.action_reload);
        // Exactly 3 shows that a reload replaces the 25 posts rather than adding to them.
        waitFor(() -> feed(home).getCount() == 3);
    }

    @Test
    public void likeAndUnlikeChangeTheCountOnceTheServerAnswers() throws Exception {
        HomeActivity home = contestTab(25, "public_profile", "publish_actions");
        cell(home, 0).findViewById(R.id.like_btn).performClick();
        // The count does not change on the tap itself, only once the answer arrives.
        assertEquals("0 likes", likes(home, 0));
        waitFor(() -> "1 like".equals(likes(home, 0)));
        // The store's liked flag shows the like request reached it.
        assertTrue(stored(0).getBoolean("liked"));
        assertEquals(home.getString(R.string.liked_on_facebook), ShadowToast.getTextOfLatestToast());
        cell(home, 0).findViewById(R.id.like_btn).performClick();
        waitFor(() -> "0 likes".equals(likes(home, 0)));
        assertFalse(stored(0).getBoolean("liked"));
        assertEquals(home.getString(R.string.unliked_on_facebook), ShadowToast.getTextOfLatestToast());
    }

    /** Without publish_actions a like asks for it and is not sent, even once granted; a like the server refuses changes nothing. */
    @Test
    public void aLikeNeedsThePermissionAndTheServersYes() throws Exception {
        HomeActivity home = contestTab(25, "public_profile");
        cell(home, 1).findViewById(R.id.like_btn).performClick();
        grantPublishPermission(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored(1).getBoolean("liked"));
        // An empty store makes the next like request fail.
        store(0);
        cell(home, 1).findViewById(R.id.like_btn).performClick();
        // Nothing on screen changes when a like is refused, so the app's "Error" log under its tag
        // is the sign the answer was handled.
        waitFor(() -> ShadowLog.getLogsForTag("MNETalking").stream().anyMatch(log -> log.msg.startsWith("Error")));
        assertEquals("7 likes", likes(home, 1));
        // No toast at all: neither the liked nor the unliked message was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostOpensItsScreen() throws Exception {
        HomeActivity home = contestTab(25, "public_profile");
        View cell = cell(home, 1);
        // Clicking at the cell's grid position, headers included, starts the detail screen with
        // that post.
        grid(home).performItemClick(cell, grid(home).getPositionForView(cell), 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CompetitionDetail.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the detail screen shows what the grid passed it.
        CompetitionDetail detail = Robolectric.buildActivity(CompetitionDetail.class, intent).setup().get();
        assertEquals("Clock tower at noon", ((TextView) detail.findViewById(R.id.competition_message)).getText().toString());
        assertEquals("7 likes", ((TextView) detail.findViewById(R.id.competition_likes)).getText().toString());
        // Picasso hands its results over after a delay: the clock has to move on
        waitFor(() -> {
            // Advancing the clock on each check lets Picasso's delayed hand-off reach the image
            // view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return ((ImageView) detail.findViewById(R.id.competition_photo)).getDrawable() != null;
        });
    }

    @Test
    public void publishAsksForThePermissionThenUploadsTheCroppedCameraPhoto() throws Exception {
        // public_profile alone, so the upload has to ask for publish_actions before it is sent.
        HomeActivity home = contestTab(25, "public_profile");
        PublishPostDialog dialog = openPublishDialog(home);
        dialog.getDialog().findViewById(R.id.capture_photo).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a JPEG to the uri the app passed as EXTRA_OUTPUT, where a camera app would put
        // its photo.
        try (OutputStream out = home.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo(out);
        }
        // An empty result intent, as a camera that wrote to EXTRA_OUTPUT returns.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // a crop screen that answers without the path has cropped the photo in place
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        // Running the crop screen crops the photo file on disk before the empty answer below is
        // handed back.
        Robolectric.buildActivity(CropImageActivity.class, crop).setup();
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.post_img_preview).getVisibility());
        ((EditText) dialog.getDialog().findViewById(R.id.photo_text)).setText("Lovćen at dawn");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the upload flow reach the permission request, so LoginActivity has been started for
        // grantPublishPermission.
        shadowOf(Looper.getMainLooper()).idle();
        grantPublishPermission(home);

        // Success is shown as an alert dialog whose message is the upload_success string.
        waitFor(() -> home.getString(R.string.upload_success).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("Lovćen at dawn", stored(0).getString("msg"));
        // The stored post gets the typed message and a "hidden" visibility.
        assertEquals("hidden", stored(0).getString("vis"));
    }

    /** A photo from the gallery is copied for the crop and previewed; without a photo the upload fails. */
    @Test
    public void aGalleryPhotoIsPreviewedAndAnUploadWithoutPhotoFails() throws Exception {
        // Already holding publish_actions, so no LoginActivity step comes between tapping and the
        // upload.
        HomeActivity home = contestTab(25, "public_profile", "publish_actions");
        PublishPostDialog dialog = openPublishDialog(home);
        dialog.getDialog().findViewById(R.id.select_gallery).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The picked photo sits in the app's cache, and the app copies it there for the crop.
        File picked = new File(home.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            photo(out);
        }
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Hands back the crop screen's real result, unlike the camera test, which answers it with
        // an empty intent.
        crop(home);
        ImageView preview = (ImageView) dialog.getDialog().findViewById(R.id.preview_post_img);
        // The 1000x1000 source ends up as a preview 600 pixels high.
        assertEquals(600, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());

        // Removing the photo leaves an upload with a message only.
        dialog.getDialog().findViewById(R.id.remove_post_photo).performClick();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's error text reaches the user unchanged, as a toast.
        assertEquals("(#324) Requires upload file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostSurvivesTheParcelRoundTrip() throws Exception {
        CompetitionItem item = feed(contestTab(25, "public_profile")).getItem(1);
        // Post 1 holds a full attachment with sized photo images, so the first round trip covers
        // every nested field.
        assertEquals(640, item.attachment.media.get(0).photo.images.get(0).width);
        assertRoundTrip(item);
        // Dropping like_info and the photo, then the whole attachment, makes the later round trips
        // go through the null branches of the parcel code.
        item.like_info = null;
        item.attachment.media.get(0).photo = null;
        assertRoundTrip(item);
        item.attachment = null;
        assertRoundTrip(item);
    }

    private static void assertRoundTrip(CompetitionItem item) {
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class name before the fields, so reading back finds
        // CompetitionItem's CREATOR through the given class loader.
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel; reading without it would start past the written data.
        parcel.setDataPosition(0);
        CompetitionItem back = parcel.readParcelable(CompetitionItem.class.getClassLoader());
        // Compared as Gson JSON, so every serialized field must match, without relying on an
        // equals method.
        assertEquals(new Gson().toJson(item), new Gson().toJson(back));
    }

    private static PublishPostDialog openPublishDialog(HomeActivity home) {
        home.findViewById(R.id.shareButton).performClick();
        // Lets the dialog fragment's transaction commit; before that, findFragmentByTag returns
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        ContestFragment contest = (ContestFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContestFragment).findFirst().get();
        // The dialog lives in the contest fragment's child fragment manager under this tag, not in
        // the activity's manager.
        return (PublishPostDialog) contest.getChildFragmentManager().findFragmentByTag("PUBLISH_POST_DIALOG");
    }

    /** A 1000x1000 JPEG, as the camera or the gallery gives it. */
    private static void photo(OutputStream out) {
        // Quality 90; the pixels stay at their all-zero initial value, and only the size and
        // format matter to the app.
        Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** Runs the crop screen the app starts and hands its answer back. */
    private static void crop(HomeActivity home) {
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Passes on whatever code and intent the crop screen set itself, so a failed crop would
        // show up in the test.
        shadowOf(home).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Answers the SDK's LoginActivity as it answers once the user grants publish_actions: the
     * result extra holds AuthorizationClient.Result.createTokenResult(its request, the new token).
     */
    private static void grantPublishPermission(HomeActivity home) throws Exception {
        // The app must have started LoginActivity just before; the next line checks that.
        Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Result and its factory method are not public, so they are reached by reflection.
        Method result = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
                Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), AccessToken.class);
        result.setAccessible(true);
        // The app's own request is handed back with a token now holding both permissions, which is
        // how the SDK pairs the answer with its request.
        Serializable granted = (Serializable) result.invoke(null, login.getSerializableExtra("request"),
                token("public_profile", "publish_actions"));
        // The SDK reads its answer from this extra key in the activity result.
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginActivity:Result", granted));
    }
}
