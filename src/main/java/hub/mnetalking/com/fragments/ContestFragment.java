package hub.mnetalking.com.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.droid4you.util.cropimage.CropImageActivity;
import com.etsy.android.grid.StaggeredGridView;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.LoginButton;
import com.google.gson.Gson;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import hub.mnetalking.com.InternalStorageContentProvider;
import hub.mnetalking.com.Const;
import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.BaseActivity;
import hub.mnetalking.com.activities.CompetitionDetail;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.adapters.CompetitionAdapter;
import hub.mnetalking.com.models.CompetitionItem;
import hub.mnetalking.com.models.CompetitionItemList;
import hub.mnetalking.com.network.Api;
import hub.mnetalking.com.network.PublishResponse;
import hub.mnetalking.com.network.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contest screen showing Facebook posts from one source in a staggered grid, with login, paging,
 * likes and photo publishing. Feed loads and uploads run only while the active session is open.
 */
public class ContestFragment extends Fragment implements AbsListView.OnScrollListener {
	public final static int REQUEST_CODE_GALLERY = 0x1;
	public final static int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public final static int REQUEST_CODE_CROP_IMAGE = 0x3;

	private static final String TAG = "MNETalking";
	private static final int PER_PAGE = 20;
	private static final String PUBLISH_POST_DIALOG = "PUBLISH_POST_DIALOG";
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final String HAS_LOADED_KEY = "hasLoaded";
	private static final String IS_LOADING_KEY = "isLoading";
	/**
	 * Load modes for getFeed. NORMAL pages older posts, RELOAD replaces the list and PRELOAD
	 * prepends newer posts.
	 */
	private static final int LOAD_NORMAL = 1;
	private static final int LOAD_RELOAD = 2;
	private static final int LOAD_PRELOAD = 3;

	private LoginButton loginButton;
	private ImageButton shareButton;
	private UiLifecycleHelper uiHelper;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private boolean pendingPublishReauthorization = false;
	private StaggeredGridView gridView;
	private CompetitionAdapter competitionAdapter;

	private View empty;
	private boolean hasLoaded;
	private boolean isLoading;
	private boolean firstLoad;

	private File mFileTemp;
	private String photoPath;
	private String photoDescription;

	private int hideHeight;

	private View progress;
	private String storageState;

	private boolean canLoad;
	private View fb_login_info;
	private View header;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restored before the views exist so the session callback and getFeed see the saved flags.
		// This stops a feed that was already loaded, or is loading, from being requested again.
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
			hasLoaded = savedInstanceState.getBoolean(HAS_LOADED_KEY, false);
			isLoading = savedInstanceState.getBoolean(IS_LOADING_KEY, false);
		}

		View view = inflater.inflate(R.layout.fragment_contest, container, false);
		fb_login_info = view.findViewById(R.id.fb_login_info);
		
		progress = view.findViewById(R.id.progress);

		loginButton = (LoginButton) view.findViewById(R.id.authButton);
		loginButton.setFragment(this);

		shareButton = (ImageButton) view.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPublishDialog();
			}
		});

		gridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
		
		empty = view.findViewById(R.id.empty);
		
		// The header and footer are added as non-selectable views, so grid positions are offset by
		// the header count.
		View footer = inflater.inflate(R.layout.competition_footer, null);
		gridView.addFooterView(footer, null, false);
		header = inflater.inflate(R.layout.contest_banner, null);
		gridView.addHeaderView(header, null, false);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include the header, so subtract it to get the adapter index. With one
				// header, position 1 is item 0. Footer positions are past the adapter count and
				// are ignored.
				if(competitionAdapter.getCount() > position-gridView.getHeaderViewsCount()){
					startDetailActivity(competitionAdapter.getItem(position-gridView.getHeaderViewsCount()));
				}
			}

		});
		return view;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Starts with the progress view showing and no animation. This only takes effect when the
		// session is already open.
		showContent(false, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);

		hideHeight = getResources().getDimensionPixelSize(R.dimen.hide_height);

		// The storage state is kept here so deleteTempImg later resolves the same directory as
		// mFileTemp.
		storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
			mFileTemp = new File(Environment.getExternalStorageDirectory(), Const.TEMP_PHOTO_FILE_NAME);
		else
			mFileTemp = new File(getActivity().getFilesDir(), Const.TEMP_PHOTO_FILE_NAME);
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Re-applies the current session state to the buttons and feed on every resume.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here, after onCreateView. A session change delivered before this
		// point finds competitionAdapter null, which is why clearList is guarded.
		firstLoad = true;
		canLoad = true;
		competitionAdapter = new CompetitionAdapter(getActivity());
		competitionAdapter.setCompetitionListener(new CompetitionAdapter.CompetitionListener() {

			@Override
			public void toggleLike(CompetitionItem item) {
				likePost(item);
			}
		});
		gridView.setAdapter(competitionAdapter);
		
		loadFeed();
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled. A cancelled pick or capture leaves the temp file as
		// it is.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				try {
					InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
					// The picked image is copied into the fixed temp file so the crop activity can
					// work from a plain file path.
					FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
					copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					startCropImage();
				} catch (Exception e) {
					Log.e(TAG, "Error while creating temp file", e);
				}
				break;
			case REQUEST_CODE_TAKE_PICTURE:
				startCropImage();
				break;
			case REQUEST_CODE_CROP_IMAGE:
				String path = data.getAction();
				if (path != null) {
					onImageCropped(path);
				} else {
					onImageCropped(mFileTemp.getPath());
				}
				break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		outState.putBoolean(HAS_LOADED_KEY, hasLoaded);
		outState.putBoolean(IS_LOADING_KEY, isLoading);
		uiHelper.onSaveInstanceState(outState);
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			shareButton.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.GONE);
			fb_login_info.setVisibility(View.GONE);
			// Resumes a publish that was deferred for the publish permission. It fires only once
			// the token has been updated after the permission request.
			if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				publishStory(photoPath, photoDescription);
			}
			// Avoids a second request when the feed is already loading or has loaded.
			if(!isLoading && !hasLoaded)
				loadFeed();
			
		} else if (state.isClosed()) {
			loginButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.GONE);
			fb_login_info.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			if(competitionAdapter != null)
				competitionAdapter.clearList();
			showContent(true, false);
		}
	}

	private void publishStory(final String path, final String description) {

		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
		Session session = Session.getActiveSession();

		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			// Without publish_actions, the upload is deferred. The pending flag makes
			// onSessionStateChange call publishStory again with the saved path and description.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this,
						PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}

			showProgressDialog(getString(R.string.publishing_photo));

			try {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				final Bitmap image = BitmapFactory.decodeFile(path, options);
				Bundle params = new Bundle();

				params.putParcelable("source", image);
				if (!TextUtils.isEmpty(description))
					params.putString("message", description);

				Request.Callback uploadCallback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						// The request can complete after the fragment is detached, when
						// getActivity() would be null.
						if (isAdded()) {
							FacebookRequestError error = response.getError();
							if (error == null) {
								final JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
								String postId;
								try {
									postId = innerJSONObject.getString("post_id");
									hidePhoto(postId);
								} catch (JSONException e) {
									Log.e(TAG, "JSON error " + e.getMessage());
								}
							} else {
								dismissProgressDialog();
								Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
							}
							try {
								// The bitmap is only released here, after the upload has finished
								// with it.
								if (image != null)
									image.recycle();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};

				Request request = new Request(session, "/302102913206678/photos", params, HttpMethod.POST, uploadCallback);
				request.executeAsync();
			} catch (Exception e) {
				e.printStackTrace();
				dismissProgressDialog();
				Toast.makeText(getActivity(), getString(R.string.upload_photo_error), Toast.LENGTH_LONG).show();
			}

		}
	}

	private interface PostResponse extends GraphObject {
		String getId();
	}

	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	private void showPublishDialog() {
		try {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			Fragment prev = getChildFragmentManager().findFragmentByTag(PUBLISH_POST_DIALOG);

			// Removes any earlier dialog with the same tag so only one publish dialog is ever
			// shown.
			if (prev != null) {
				ft.remove(prev);
			}

			Bundle args = new Bundle();
			PublishPostDialog newFragment = PublishPostDialog.newInstance(args);
			newFragment.setPublishFormListener(new PublishPostDialog.PublishFormListener() {

				@Override
				public void onSubmited(String path, String description) {
					photoPath = path;
					photoDescription = description;
					publishStory(photoPath, photoDescription);
				}

				@Override
				public void onCameraSelected() {
					pickImageFromCamera();
				}

				@Override
				public void onGallerySelected() {
					openGallery();
				}

				@Override
				public void onImageRemoved() {
					if (photoPath != null) {
						deleteTempImg(photoPath);
					}
				}

				@Override
				public void onCanceled() {
					if (photoPath != null) {
						deleteTempImg(photoPath);
					}
				}

				@Override
				public void onDismissed() {
					showShareButton();
				}
			});
			newFragment.show(ft, PUBLISH_POST_DIALOG);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Slides the share button down by hideHeight while the dialog is open. showShareButton
		// reverses this when the dialog is dismissed.
		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(shareButton, "translationY", 0, hideHeight));
		set.setInterpolator(new AnticipateOvershootInterpolator());
		set.start();
	}

	public void showShareButton() {
		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(shareButton, "translationY", hideHeight, 0));
		set.setInterpolator(new AnticipateOvershootInterpolator());
		set.start();

	}

	/**
	 * Progress dialogs appear only when the host is a BaseActivity. Otherwise this call does
	 * nothing.
	 */
	private void showProgressDialog(String message) {
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).showProgressDialog(message);
	}

	private void dismissProgressDialog() {
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).dismissProgressDialog();
	}

	// For Image Picker
	public void pickImageFromCamera() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			final String state = Environment.getExternalStorageState();
			Uri mImageCaptureUri = null;
			// With external storage, the camera writes straight to mFileTemp. Otherwise it writes
			// through the app's content provider.
			if (Environment.MEDIA_MOUNTED.equals(state))
				mImageCaptureUri = Uri.fromFile(mFileTemp);
			else
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "cannot take picture", e);
		}

	}

	public void openGallery() {
		final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	private static void copyStream(InputStream input, OutputStream output) throws IOException {
		// Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the
		// caller does that.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	private void startCropImage() {
		Intent intent = new Intent(getActivity(), CropImageActivity.class);
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scale", true);

		// Requests a 4:3 crop at 800 px wide, which is 800x600 if the ratio is kept.
		intent.putExtra("aspectX", 4); 
		intent.putExtra("aspectY", 3);
		
		intent.putExtra("outputX", 800);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	protected void onImageCropped(String picturePath) {
		photoPath = picturePath;
		// The dialog may have been dismissed while the picker or crop was open. The photo is only
		// pushed to it if it still exists.
		if (getChildFragmentManager().findFragmentByTag(PUBLISH_POST_DIALOG) != null)
			((PublishPostDialog) getChildFragmentManager().findFragmentByTag(PUBLISH_POST_DIALOG)).updatePhoto(picturePath);
	}

	/**
	 * The path is only checked for emptiness. The file deleted is always the fixed temp file,
	 * picked with the storage state saved in onCreate.
	 */
	protected void deleteTempImg(String picturePath) {
		boolean isEmpty = TextUtils.isEmpty(picturePath);
		try {
			if (!isEmpty) {
				File file = null;
				if (Environment.MEDIA_MOUNTED.equals(storageState))
					file = new File(Environment.getExternalStorageDirectory(), Const.TEMP_PHOTO_FILE_NAME);
				else
					file = new File(getActivity().getFilesDir(), Const.TEMP_PHOTO_FILE_NAME);
				file.delete();

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	private void reloadFeed(){
		getFeed(LOAD_RELOAD);
	}
	
	private void preloadFeed(){
		getFeed(LOAD_PRELOAD);
	}

	private void loadFeed() {
		getFeed(LOAD_NORMAL);
	}
	
	private void getFeed(final int action){
		Log.i(TAG, "START LOAD");
		final Session session = Session.getActiveSession();

		// Nothing happens unless the session is open. isLoading stays false, so a later session
		// change can start the load.
		if (session.getState().isOpened()) {
			if (firstLoad)
				showContent(false);

			// Rebuilds the menu so onPrepareOptionsMenu swaps the reload item for a spinner while
			// isLoading is true.
			getActivity().supportInvalidateOptionsMenu();
			isLoading = true;

			String fqlQuery = "SELECT timeline_visibility, post_id, created_time, attachment, message,like_info FROM stream WHERE source_id=302102913206678 AND app_id= "
					+ getString(R.string.fb_app_id) + " ";

			// Dates from the adapter bound the page. PRELOAD asks for posts newer than the first
			// one, NORMAL for posts older than the last one. RELOAD and the very first load have
			// no bound.
			if(action == LOAD_PRELOAD && competitionAdapter != null && competitionAdapter.getFirstDate() != 0){
				fqlQuery += " AND created_time > " + competitionAdapter.getFirstDate();
			}else if(action == LOAD_NORMAL && competitionAdapter != null && competitionAdapter.getLastDate() != 0){
				fqlQuery += " AND created_time < " + competitionAdapter.getLastDate();
			}

			fqlQuery += " LIMIT " + PER_PAGE;

			Bundle params = new Bundle();
			params.putString("q", fqlQuery);

			try {
				Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if(isAdded()){
						getActivity().supportInvalidateOptionsMenu();
						if (response != null) {
							FacebookRequestError error = response.getError();

							if (error == null && response.getRawResponse() != null)
								try {
									CompetitionItemList competitionItemList = new Gson().fromJson(response.getRawResponse(), CompetitionItemList.class);
									if (competitionItemList != null && competitionItemList.data != null) {
										if(action == LOAD_NORMAL){
											competitionAdapter.addList(competitionItemList.data);
											// A page shorter than PER_PAGE means there is nothing
											// older. For example, 12 rows against 20 stops scroll
											// loading.
											if (competitionItemList.data.size() < PER_PAGE)
												stopLoadMore();
										}else if(action == LOAD_RELOAD){
											competitionAdapter.clearList();
											competitionAdapter.addList(competitionItemList.data);
											if (competitionItemList.data.size() < PER_PAGE)
												stopLoadMore();
										}else if(action == LOAD_PRELOAD){
											competitionAdapter.prependList(competitionItemList.data);
										}
										
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
						}

						// The empty view and the scroll listener are attached only after the first
						// response. This keeps the empty state and onScroll-triggered paging from
						// firing before any data has arrived.
						if (firstLoad) {
							showContent(true);
							gridView.setEmptyView(empty);
							gridView.setOnScrollListener(ContestFragment.this);
						}
						// Set even when the request returned an error, so a session change does
						// not retry the load on its own.
						hasLoaded = true;
						isLoading = false;
						firstLoad = false;
					}
					}
				});
				Request.executeBatchAsync(request);

			} catch (Exception e) {
				Toast.makeText(getActivity(), "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
				isLoading = false;
				// Marking the feed as loaded here also blocks an automatic retry from
				// onSessionStateChange. The reload menu item is the way to load again.
				hasLoaded = true;
				getActivity().supportInvalidateOptionsMenu();
				e.printStackTrace();
			}
		}
	}
	
	private void startDetailActivity(CompetitionItem item){
		Intent i = new Intent(getActivity(), CompetitionDetail.class);
		Bundle b = new Bundle();
		b.putParcelable("item", item);
		i.putExtras(b);
		startActivity(i);
	}
	
	private void showContent(boolean show, boolean animate){
		Session session = Session.getActiveSession();
		// Does nothing unless the session is open and the views exist. This makes calls made
		// before onCreateView, or while logged out, harmless.
		if (session.getState().isOpened() && progress != null && gridView != null) {
			if (show) {
				gridView.setVisibility(View.VISIBLE);
				if(animate){
					ObjectAnimator.ofFloat(gridView, "alpha", 0f, 1f).start();
					ObjectAnimator.ofFloat(progress, "alpha", 1f, 0f).start();
				}
				progress.setVisibility(View.GONE);
			} else {
				progress.setVisibility(View.VISIBLE);
				if(animate){
					ObjectAnimator.ofFloat(progress, "alpha", 0f, 1f).start();
					ObjectAnimator.ofFloat(gridView, "alpha", 1f, 0f).start();
				}
				gridView.setVisibility(View.GONE);
			}
		}
		
	}
	
	private void showContent(boolean show){
		showContent(show, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.competition, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (menu.findItem(R.id.action_reload) != null) {
			if (isLoading)
				MenuItemCompat.setActionView(menu.findItem(R.id.action_reload), R.layout.actionbar_progress);
			else
				MenuItemCompat.setActionView(menu.findItem(R.id.action_reload), null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_reload:
			// firstLoad makes the reload show the progress view again. canLoad re-enables paging
			// that a short page had stopped.
			firstLoad = true;
			canLoad = true;
			reloadFeed();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	public void likePost(final CompetitionItem item){
		
		Session session = Session.getActiveSession();
		if (session != null) {
			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			// Unlike publishStory, no pending flag is set, so after the permission is granted the
			// user has to tap like again.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this,
						PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}
			doLike(item);
		}
	}
	
	private void doLike(final CompetitionItem item){
		Session session = Session.getActiveSession();
		final String postId = item.post_id;

		Request likeRequest = null;

		// Liked posts are unliked with DELETE, and others liked with POST. The local flag and
		// count change only after the server call succeeds.
		if (item.like_info.user_likes) {
			likeRequest = new Request(session, postId + "/likes", null, HttpMethod.DELETE, new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					if (isAdded()) {
						FacebookRequestError error = response.getError();

						if (error == null) {
							try {
								item.like_info.user_likes = false;
								item.like_info.like_count--;
								competitionAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
							Toast.makeText(getActivity(), getString(R.string.unliked_on_facebook), Toast.LENGTH_SHORT).show();
						} else
							Log.e(TAG, "Error " + error.getErrorMessage());
					}
				}
			});
		} else {
			likeRequest = new Request(session, postId + "/likes", null, HttpMethod.POST, new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					if (isAdded()) {
						FacebookRequestError error = response.getError();

						if (error == null) {
							try {
								item.like_info.user_likes = true;
								item.like_info.like_count++;
								competitionAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
							Toast.makeText(getActivity(), getString(R.string.liked_on_facebook), Toast.LENGTH_SHORT).show();
						} else
							Log.e(TAG, "Error " + error.getErrorMessage());
					}

				}
			});
		}
		Request.executeBatchAsync(likeRequest);
	}
	
	private void stopLoadMore() {
		canLoad = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads the next page when the last visible row is within 3 items of the end. For example,
		// total 40, visible 10 and first 27 gives 30 <= 30, so it loads.
		if (canLoad && !isLoading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + 3)))
			loadFeed();
		
	}
	
	private void showAlertDialog(String message){
		if (getActivity() instanceof HomeActivity)
			((HomeActivity) getActivity()).showAlertDialog(null, message);
	}
	
	/**
	 * Sends the new post id to the app's API after upload. The progress dialog is closed on both
	 * success and failure, and the success alert needs a non-null response.
	 */
	private void hidePhoto(String post_id) {
		Api.getInstance().hidePhoto(post_id, new RequestListener<PublishResponse>() {

			@Override
			public void onRequestFailure(VolleyError exception) {
				if (isAdded()) {
					dismissProgressDialog();
				}
			}

			@Override
			public void onRequestSuccess(PublishResponse response) {
				if (isAdded()) {
					dismissProgressDialog();
					if (response != null)
						showAlertDialog(getString(R.string.upload_success));
				}
			}
		});
	}

}
