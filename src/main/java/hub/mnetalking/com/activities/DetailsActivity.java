/*
 * Shows the details of one place whose id arrives in the launching intent: a background task reads
 * the place from the database, fills the title, HTML description and optional distance, then
 * starts further loads for photos, trivia, audio controls and the tour. Results pass between steps
 * through activity fields (placeItem, imageArr, audioId), so the follow-on loads run only after
 * LoadPlacesTask has finished. Photos appear in a header pager and in a full-screen gallery pager
 * built over the same image array. Narration bytes are copied to a temp file and played through
 * one shared MediaPlayer whose state is kept in the audio_* flags. Scrolling fades in the action
 * bar background and slides the audio bar through a three-state machine.
 */
package hub.mnetalking.com.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.viewpagerindicator.CirclePageIndicator;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.helpers.ImageDownloader;
import hub.mnetalking.com.models.Place;
import hub.mnetalking.com.models.Tour;
import hub.mnetalking.com.models.Trivia;
import hub.mnetalking.com.ui.ObservableScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the scroll listener, so every scroll of the content comes through
 * onScrollChanged.
 */
public class DetailsActivity extends BaseActivity implements ObservableScrollView.ScrollViewListener{
    
	private SharedPreferences prefs;
	private TextView poi_title;
	private TextView poi_text;
	private TextView poi_distance;
	private MediaPlayer mediaPlayer;
	private FileInputStream fis;
	private View audioControls;
	/**
	 * True while the player is started. It is set on prepare and resume and cleared on pause and
	 * stop, and the play/pause button reads it to choose its action.
	 */
	private boolean audio_on = false;
	/**
	 * Set after stop(). A stopped MediaPlayer has to be prepared again, so playAudio reopens the
	 * file instead of resuming.
	 */
	private boolean audio_stoped = false;
	/**
	 * Set once the first prepare completes. Until then playAudio launches AudioTask to extract the
	 * audio.
	 */
	private boolean audio_loaded = false;
	/**
	 * True while AudioTask is running. playAudio checks it so a second extraction cannot start.
	 */
	private boolean audio_buffering = false;
	/**
	 * Set only when the place has an audio id. onScrollChanged moves the audio bar only in that
	 * case.
	 */
	private boolean audio_enabled;
	
	private boolean autoplay;
	private ImageButton playPauseBtn;
	private ImageButton stopBtn;
	
	private Cursor placesCursor;
	private Place placeItem;
	private String placeId;
	private Tour placeTour;
	private String audioId;
	
	private Drawable abDrawable;
	private ViewPager poi_photos;
	private ViewPager poi_gallery;
	private String distance;
	private ImageDownloader imageDownloader;
	private CirclePageIndicator poi_photo_title; // Photo slider indicator
	private CirclePageIndicator poi_gallery_title; // Photo slider indicator
	/**
	 * Filled by ImagesTask. Both pager adapters read its length and entries, so they are created
	 * only after it holds at least one path.
	 */
	private String[] imageArr;
	
	/**
	 * Scroll distance over which the action bar background goes from transparent to opaque.
	 */
	private int photosHeight; // Photos height
	private ObservableScrollView scroll_view;
	private DetailPhotosAdapter photoAdapter;
	private DetailGalleryAdapter galleryAdapter;
	private View poiGallery;
	private ImageView gallery_close_btn;
	
	/**
	 * States of the audio bar: visible, scrolled away, or sliding back in while the user scrolls
	 * up.
	 */
	private static final int STATE_ONSCREEN = 0;
    private static final int STATE_OFFSCREEN = 1;
    private static final int STATE_RETURNING = 2;
    
    private int mState = STATE_ONSCREEN;
    private int mScrollY;
    /**
     * Scroll position the returning calculation measures against, usually where the bar last began
     * to hide.
     */
    private int mMinRawY = 0;
    private int audio_height;

    /**
     * Cache file holding the narration. It is deleted in releaseAudio.
     */
    private File tempMp3;
    private boolean gallery_on = false;
    /**
     * Set once photos are shown. A rotation opens the gallery only when it is true.
     */
    private boolean images_loaded = false;

    private int orientation;
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the extras are missing, reading them throws. finish() only schedules the close, so
        // the rest of setup still runs with placeId null.
        try{
			Bundle extras = getIntent().getExtras();
			placeId = extras.getString("POI_ID");
			distance = extras.getString("POI_DISTANCE");
        }catch (Exception e) {
			e.printStackTrace();
			finish();
		}
        
        // Fetching user's preferences
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// Autoplay defaults to on when the user never changed the setting.
    	autoplay = prefs.getBoolean(MneTalking.SETTINGS_AUTOPLAY_KEY, true);
        
        setContentView(R.layout.activity_details);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
		photosHeight = getResources().getDimensionPixelSize(R.dimen.photos_height);
		audio_height = getResources().getDimensionPixelSize(R.dimen.audio_height);
		
		abDrawable = getResources().getDrawable(R.drawable.ab_bg);
		// On API 16 and below, this callback sets the action bar background again on each
		// invalidation, which is how alpha changes from onScrollChanged reach the bar there.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN){
			Drawable.Callback mDrawableCallback = new Drawable.Callback() {
			    @Override
			    public void invalidateDrawable(Drawable who) {
			        getSupportActionBar().setBackgroundDrawable(who);
			    }

			    @Override
			    public void scheduleDrawable(Drawable who, Runnable what,
			                                 long when) {
			        // No implementation
			    }

			    @Override
			    public void unscheduleDrawable(Drawable who, Runnable what) {
			        // No implementation
			    }
			};
			abDrawable.setCallback(mDrawableCallback);
		}
		// The bar starts fully transparent over the photos, and onScrollChanged raises the alpha.
		abDrawable.setAlpha(0);
		getSupportActionBar().setBackgroundDrawable(abDrawable);
		
		scroll_view = (ObservableScrollView) findViewById(R.id.scroll_view);
		scroll_view.setScrollViewListener(this);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) scroll_view.setOverScrollMode(ObservableScrollView.OVER_SCROLL_NEVER);
		poiGallery = findViewById(R.id.poi_gallery_holder);
		imageDownloader = new ImageDownloader(this);
		
    	poi_title = (TextView) findViewById(R.id.poi_title);
        poi_text = (TextView) findViewById(R.id.poi_text);
        poi_distance = (TextView) findViewById(R.id.poi_distance);
        poi_distance.setVisibility(View.GONE);
        
        poi_photos = (ViewPager) findViewById(R.id.poi_photos);
        poi_photo_title = (CirclePageIndicator) findViewById(R.id.poi_photo_title);
        
        // Gallery objects
        poi_gallery = (ViewPager) findViewById(R.id.poi_gallery);
    	poi_gallery_title = (CirclePageIndicator) findViewById(R.id.poi_gallery_title);
    	gallery_close_btn = (ImageView) findViewById(R.id.gallery_close_btn);
    	gallery_close_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showGallery(false);
			}
		});
        
        // The single player for this screen. openAudio resets and reuses it, and onDestroy
        // releases it.
        mediaPlayer = new MediaPlayer();
    	audioControls = findViewById(R.id.audio_controls);
    	playPauseBtn = (ImageButton) findViewById(R.id.playPauseBtn);
    	playPauseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(audio_on) pauseAudio();
				else playAudio();
			}
		});
    	stopBtn = (ImageButton) findViewById(R.id.stopBtn);
    	stopBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAudio();
			}
		});
    	
    	// Starts the load chain. All content and the audio setup follow from LoadPlacesTask.
    	LoadPlace();
    }
    
    /**
     * Pages the header thumbnails from imageArr. Tapping any photo opens the full-screen gallery.
     */
    @SuppressLint("InflateParams")
	private class DetailPhotosAdapter extends PagerAdapter{

    	private LayoutInflater mInflater;

    	public DetailPhotosAdapter(Context c){
    		super();
    		mInflater = LayoutInflater.from(c);
    	}

    	@Override
    	public int getCount() {
    		return imageArr.length;
    	}

    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		return view == object;
    	}

    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {

    		View detail_thumbnail = mInflater.inflate(R.layout.detail_thumbnail, null, false);
    		ImageView photo = (ImageView) detail_thumbnail.findViewById(R.id.photo);
    		photo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showGallery(true);
				}
			});
    		imageDownloader.download(imageArr[position], photo, true);
    		// Each page view is returned as its own key, which isViewFromObject matches by
    		// identity.
    		container.addView(detail_thumbnail,0);

    		return detail_thumbnail;
    	}

    	@Override
    	public void destroyItem(View container, int position, Object object) {
    		((ViewPager)container).removeView((View)object);
    	}
    }
    
    /**
     * Same pages as the header adapter but without a click listener. The gallery closes through
     * its close button or the back key.
     */
    @SuppressLint("InflateParams")
	private class DetailGalleryAdapter extends PagerAdapter{

    	private LayoutInflater mInflater;

    	public DetailGalleryAdapter(Context c){
    		super();
    		mInflater = LayoutInflater.from(c);
    	}

    	@Override
    	public int getCount() {
    		return imageArr.length;
    	}

    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		return view == object;
    	}

    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {
    		
    		View detail_thumbnail = mInflater.inflate(R.layout.detail_thumbnail, null, false);
    		ImageView photo = (ImageView) detail_thumbnail.findViewById(R.id.photo);
			imageDownloader.download(imageArr[position], photo, true);
    		container.addView(detail_thumbnail,0);
    		
    		return detail_thumbnail;
    	}

    	@Override
    	public void destroyItem(View container, int position, Object object) {
    		((ViewPager)container).removeView((View)object);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details, menu);
        return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// The street view item is visible only after a tour has been stored by onTourLoad.
    	if(menu.findItem(R.id.action_street_view) != null) menu.findItem(R.id.action_street_view).setVisible(placeTour!=null);
		return super.onPrepareOptionsMenu(menu);
	}
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the screen and street view is handled here. Anything else goes to the
        // superclass, and handled items return true.
        if (id == android.R.id.home) {
            finish();
        }else if (id == R.id.action_street_view) {
        	openStreetView();
        }
        else{
        	return super.onOptionsItemSelected(item);
        }

        return true;
    }

	@Override
    public void onConfigurationChanged (Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		// getOrientation gives the display rotation. Any rotation other than the natural one opens
		// the gallery when photos are loaded and it is not already open, and turning back does not
		// close it.
		orientation = getWindow().getWindowManager().getDefaultDisplay().getOrientation();
		if(orientation!=Surface.ROTATION_0&&images_loaded&&!gallery_on) showGallery(true);
	}  

	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback when the screen leaves view. This sets audio_stoped when playing, so the
		// next play reopens the file.
		stopAudio();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Releases the player, closes the audio stream, deletes the temp file and then closes the
		// shared database helper and image downloader.
		releaseAudio();
		DataBaseHelper.getInstance(this).close();
		if(imageDownloader != null) imageDownloader.close();
	}


	@Override
	public void onScrollChanged(int x, int y) {
		
		// Clamps the scroll to 0..photosHeight and maps it to 0..255. With photosHeight 300, y 150
		// gives 0.5 and alpha 127, while y 450 gives 255.
		float ratio = (float) Math.min(Math.max(y, 0), photosHeight) / photosHeight;
		final int newAlpha = (int) (ratio * 255);
		abDrawable.setAlpha(newAlpha);
		
		if(audio_enabled){
			int translationY = 0;
			mScrollY = y;
			int rawY = mScrollY;
	        // With audio_height 100: ONSCREEN at y 150 switches to OFFSCREEN with mMinRawY 150.
	        // Scrolling on to 200 raises mMinRawY to 200, and scrolling back to 180 switches to
	        // RETURNING. At y 170 translation is 170-200+100=70. At y 240 it would be 140, so the
	        // state goes back to OFFSCREEN.
	        switch (mState) {
	        case STATE_OFFSCREEN:
	            if (rawY >= mMinRawY) {
	                mMinRawY = rawY;
	            } else {
	                mState = STATE_RETURNING;
	            }
	            translationY = rawY;
	            break;

	        case STATE_ONSCREEN:
	            if (rawY > audio_height) {
	                mState = STATE_OFFSCREEN;
	                mMinRawY = rawY;
	            }
	            translationY = rawY;
	            break;

	        case STATE_RETURNING:
	            translationY = rawY - mMinRawY + audio_height;
	            System.out.println(translationY);
	            // Past the fully shown point the translation is held at 0 and the reference moves
	            // with the scroll, so scrolling down again starts hiding the bar at once.
	            if (translationY < 0) {
	                translationY = 0;
	                mMinRawY = rawY + audio_height;
	            }

	            // Reaching the top resets to the on-screen state regardless of the reference.
	            if(rawY==0){
	                mState = STATE_ONSCREEN;
	                translationY = 0;
	            }

	            if(translationY > audio_height){
	                mState = STATE_OFFSCREEN;
	                mMinRawY = rawY;
	            }
	            break;
	        }
	        ViewHelper.setTranslationY(audioControls, translationY);
		}
	}
    
    /*Load poi information from db*/
    
    private void LoadPlace(){
    	new LoadPlacesTask().execute();
    }
    
    /**
     * Reads the place on a worker thread and fills the views on the UI thread.
     */
    private class LoadPlacesTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			
			if(!isCancelled()){
				try{
					
					placesCursor = DataBaseHelper.getInstance(DetailsActivity.this).getPlace(placeId);
					
					if(placesCursor!=null){
						// Columns are read by index, so their order must match the query behind
						// getPlace.
						placeItem = new Place(placesCursor.getString(0), placesCursor.getString(3), placesCursor.getString(4),
								placesCursor.getFloat(1), placesCursor.getFloat(2), placesCursor.getDouble(5), 
								placesCursor.getString(6));
						placesCursor.close();
						
					}
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result){
			super.onPostExecute(result);
			if(!isCancelled()&&placeItem!=null){
				
				poi_title.setText(placeItem.getName());
				poi_text.setText(Html.fromHtml(placeItem.getDescription()));
				// The audio id comes from the place's getImage_id value. A null or empty value
				// hides the audio bar in initAudioControlos.
				audioId = placeItem.getImage_id();
				
				/*Check if poi has distance*/
				if(distance!=null&&!distance.equals("")){
				    poi_distance.setText(distance);
					poi_distance.setVisibility(View.VISIBLE);
				}
				
				loadPoiImages();
				initAudioControlos();
				loadTrivia();
				loadTour(placeItem.getLatitude(), placeItem.getLongitude());
				// Re-evaluates the menu so the street view item reflects whether a tour is set.
				supportInvalidateOptionsMenu();
			}
		}
    }
    
    /*Load place images from db*/
    
    private void loadPoiImages(){
    	new ImagesTask().execute();
    }
    
    
    
    private class ImagesTask extends AsyncTask<Void, Void, Void>{
    	
    	private Cursor imageCursor;
    	
		@Override
		protected Void doInBackground(Void... params) {
			
			if(!isCancelled()){
				try{
					
					imageCursor = DataBaseHelper.getInstance(DetailsActivity.this).getPoiImages(placeId);

					if(imageCursor!=null){
						
						int i = 0;
						// The array is sized to the row count and each row supplies one image path
						// from column 0.
						imageArr = new String[imageCursor.getCount()];
						while(!imageCursor.isAfterLast()){
							imageArr[i] = imageCursor.getString(0);
							imageCursor.moveToNext();
							i++;
						}
						imageCursor.close();
					}
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute (Void result){
			super.onPostExecute(result);
			if(!isCancelled()){
				// With no images the whole photo area is hidden and images_loaded stays false.
				if(imageArr!=null&&imageArr.length>0){
					
					photoAdapter = new DetailPhotosAdapter(getApplicationContext());
					galleryAdapter = new DetailGalleryAdapter(getApplicationContext());
	        		
					poi_photos.setAdapter(photoAdapter);
					poi_photo_title.setViewPager(poi_photos);
					poi_gallery.setAdapter(galleryAdapter);
					poi_gallery_title.setViewPager(poi_gallery);
	        		
					photoAdapter.notifyDataSetChanged();
					galleryAdapter.notifyDataSetChanged();
	        		
					// One image needs no page dots, so the header indicator is hidden. The gallery
					// indicator stays.
					if(imageArr.length==1) poi_photo_title.setVisibility(View.GONE);
					images_loaded = true;
				}else{
					findViewById(R.id.photos_wrapper).setVisibility(View.GONE);
				}
			}
		}
    }
    
    /*Load trivia from db*/
    
    private void loadTrivia(){
    	new TriviaTask().execute();
    }
    
    
    private class TriviaTask extends AsyncTask<Void, Void, Void>{
    	
    	private Cursor triviaCursor;
    	private List<Trivia> triviaList;
    	
		@Override
		protected Void doInBackground(Void... params) {
			
			if(!isCancelled()){
				try{
					
					triviaCursor = DataBaseHelper.getInstance(DetailsActivity.this).getTrivia(placeId);

					if(triviaCursor!=null){
						// The cursor is moved to the first row before iterating. Each row gives an
						// id in column 0 and text in column 1.
						triviaCursor.moveToFirst();
						triviaList = new ArrayList<>();
						while(!triviaCursor.isAfterLast()){
							triviaList.add(new Trivia(triviaCursor.getString(0), placeId, triviaCursor.getString(1)));
							triviaCursor.moveToNext();
						}
						triviaCursor.close();
					}
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute (Void result){
			super.onPostExecute(result);
			if(!isCancelled()){
				// The list is null when the query returned no cursor or failed, and then nothing
				// is added.
				if(triviaList!=null){
					populateTrivia(triviaList);
				}
			}
		}
    }
    
    /*Display trivia from db*/
    
    private void populateTrivia(List<Trivia> triviaList){
    	
    	// Alternates two layouts by position. Three items give trivia_info, trivia_info_alt,
    	// trivia_info, appended in list order.
    	LinearLayout triviaHolder = (LinearLayout) findViewById(R.id.trivia_holder);
    	View triviaItem;
    	TextView triviaText;
    	int i = 0;
    	
    	for(Trivia item : triviaList){
    		
    		if(i%2==0) triviaItem = getLayoutInflater().inflate(R.layout.trivia_info, null);
    		else triviaItem = getLayoutInflater().inflate(R.layout.trivia_info_alt, null);
   
    		triviaText = (TextView) triviaItem.findViewById(R.id.poi_trivia);
    		triviaText.setText(item.getText());
    		triviaHolder.addView(triviaItem);
    		
    		i++;
    	}
    }
    
    
    /*initialize audio controlers*/
    
	private void initAudioControlos(){
		
		// A non-empty audio id shows the bar and keeps the screen on during the visit.
		if(audioId!=null&&audioId.length()>0){
    		audioControls.setVisibility(View.VISIBLE);
    		audioControls.setKeepScreenOn(true);
    		String customer = DataBaseHelper.getInstance(this).isPotentialCustomer();
    		boolean other = DataBaseHelper.getInstance(this).isOtherCustomer();
			// Playback starts by itself only when autoplay is on, isOtherCustomer is false and
			// isPotentialCustomer returns null.
			if(autoplay&&!other&&customer==null) playAudio();
			audio_enabled = true;
		}else{
			audioControls.setVisibility(View.GONE);
			audioControls.setKeepScreenOn(false);
			audio_enabled = false;
		}
	}
	
	/*open audio file*/
	
	private void openAudio(){
        // reset() lets the same player take the data source again after a stop or on first load.
        // The descriptor comes from the stream AudioTask opened.
        try {
			mediaPlayer.reset();
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					
					// On preparation playback starts and the flags record a loaded, playing, not
					// stopped state, with the button showing pause.
					mediaPlayer.start();
					audio_loaded = true;
					audio_on = true;
					audio_stoped = false;
					playPauseBtn.setImageResource(R.drawable.av_pause);
					
				}
			});
			mediaPlayer.prepare();
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        }
	}
	
	/*Starting audio player*/
    
	private void playAudio(){
		
		// doCheck must pass and no extraction may be running. A first play extracts the file, a
		// play after stop reopens it, and a play after pause resumes.
		if(doCheck()&&mediaPlayer!=null&&!audio_buffering){
			if(audio_loaded){
				if(audio_stoped) openAudio();
				else resumeAudio();
				
			}else new AudioTask().execute();
		}
	}
	
	private void resumeAudio(){
		
		if(mediaPlayer!=null&&!mediaPlayer.isPlaying()){
			mediaPlayer.start();
			audio_on = true;
			playPauseBtn.setImageResource(R.drawable.av_pause);
		}
	}
	
	private void pauseAudio(){
		
		if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			audio_on = false;
			playPauseBtn.setImageResource(R.drawable.av_play);
		}
	}
	
	private void stopAudio(){
		
		try{
			// Acts only while playing, so stopping a paused player leaves audio_stoped false and a
			// later play resumes.
			if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
				mediaPlayer.stop();
				audio_stoped = true;
				audio_on = false;
				playPauseBtn.setImageResource(R.drawable.av_play);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/*Release audio after use*/
	
	private void releaseAudio(){
		
		try{
			// The temp file is removed here as well as on JVM exit, so narration files do not pile
			// up in the cache.
			if(mediaPlayer!=null){
				mediaPlayer.release();
				audio_loaded = false;
			}
			if(fis!=null) fis.close();
			if(tempMp3!=null) tempMp3.delete();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*Show and hide Gallery*/
	
	private void showGallery(boolean show){
		showGallery(show, true);
	}
	
	/**
	 * Showing hides the action bar and jumps the gallery to the header's current page without
	 * smooth scrolling. Hiding copies the gallery page back, so both pagers stay on the same
	 * image.
	 */
	private void showGallery(boolean show, boolean animate){
		if(show){
			getSupportActionBar().hide();
			if(animate) poiGallery.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			poiGallery.setVisibility(View.VISIBLE);
			poi_gallery.setCurrentItem(poi_photos.getCurrentItem(),false);
			gallery_on = true;
		}else{
			if(animate) poiGallery.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			poiGallery.setVisibility(View.GONE);
			poi_photos.setCurrentItem(poi_gallery.getCurrentItem(),false);
			getSupportActionBar().show();
			gallery_on = false;
		}
		supportInvalidateOptionsMenu();
		if(photoAdapter!=null) photoAdapter.notifyDataSetChanged();
		if(galleryAdapter!=null) galleryAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open gallery first and only leaves the screen when the gallery is hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK&&gallery_on){
			showGallery(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Copies the narration bytes out of the database into a file MediaPlayer can read, then opens
	 * it.
	 */
	private class AudioTask extends AsyncTask<Void, Void, Void>{
		
	    boolean error = false;
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both buttons are disabled and buffering is flagged until the copy finishes or is
			// cancelled.
			audio_buffering = true;
			playPauseBtn.setEnabled(false);
			stopBtn.setEnabled(false);
		}
			
		@Override
		protected Void doInBackground(Void... params) {
				
			if(!isCancelled()){
				try{
					byte[] audioByte = DataBaseHelper.getInstance(getApplicationContext()).getAudioArray(audioId);
					// The file lives in the app cache dir, and the stream opened on it is kept in
					// fis for openAudio and releaseAudio.
					tempMp3 = File.createTempFile("naration", "mp3", getCacheDir());
					tempMp3.deleteOnExit();
					FileOutputStream fos = new FileOutputStream(tempMp3);
					fos.write(audioByte);
					fos.close();
					fis = new FileInputStream(tempMp3);
				}catch (IOException ioe) {
					ioe.printStackTrace();
					// Marks the failure so onPostExecute re-enables the buttons without trying to
					// play.
					error = true;
				}
			}
				
			return null;
				
		}
			
		@Override
		protected void onPostExecute (Void result){
			super.onPostExecute(result);
			if(!isCancelled()){
				audio_buffering = false;
				playPauseBtn.setEnabled(true);
				stopBtn.setEnabled(true);
				if(!error) openAudio();
			}
		}
			
		@Override
		protected void onCancelled() {
			// A cancelled task still clears buffering and re-enables the buttons, so playback can
			// be tried again.
			super.onCancelled();
			audio_buffering = false;
			playPauseBtn.setEnabled(true);
			stopBtn.setEnabled(true);
		}
	}
	
	/*Trying to open street view*/
	
	private void openStreetView(){
		// Does nothing until a tour has been stored.
		if(placeTour!=null) startStreetViewActivity(placeTour);
	}
	
	/*Store tour in memory*/
	
	@Override
	public void onTourLoad(Tour tour){
		super.onTourLoad(tour);
		// Keeps the tour for street view and refreshes the menu so its item becomes visible.
		placeTour = tour;
		supportInvalidateOptionsMenu();
	}
}
