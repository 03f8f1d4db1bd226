/*
 * Shows one Address received as the "address" parcelable extra: name, full address, contact fields
 * and an HTML description, hiding each row whose value is empty. When the address has photos, an
 * inline ViewPager shows them, and a full-screen gallery pager over the same photo array opens on
 * a photo tap or a rotation away from ROTATION_0, and closes with its button or Back; the current
 * page is copied between the two pagers. With photos, the toolbar background starts transparent
 * and its alpha follows the scroll offset up to the photo area height. A tour is requested for the
 * address's coordinates, and once onTourLoad supplies one the street view menu item appears and
 * opens it.
 */
package hub.mnetalking.com.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import hub.mnetalking.com.Const;
import hub.mnetalking.com.R;
import hub.mnetalking.com.helpers.AddressHelper;
import hub.mnetalking.com.models.Address;
import hub.mnetalking.com.models.Tour;
import hub.mnetalking.com.ui.ObservableScrollView;

public class AddressDetails extends BaseActivity implements ObservableScrollView.ScrollViewListener {
    private ObservableScrollView scroll_view;
    private Address addressItem;

    private View top_spacer;
    private TextView address_name;
    private ImageView address_img;
    private TextView address_text;
    private TextView address_address;
    private TextView address_phone;
    private TextView address_email;
    private TextView address_mobile;
    private TextView address_website;

    private View address_phone_holder;
    private View address_mobile_holder;
    private View address_website_holder;
    private View address_email_holder;
    private View address_description_holder;
    private View photos_wrapper;

    private int orientation;
    private View poiGallery;
    private ViewPager poi_photos;
    private ViewPager poi_gallery;
    private boolean gallery_on;
    private CirclePageIndicator poi_photo_title;
    private CirclePageIndicator poi_gallery_title;
    private ImageView gallery_close_btn;
    private DetailPhotosAdapter photoAdapter;
    private DetailGalleryAdapter galleryAdapter;
    private boolean has_photo;
    /**
     * Toolbar background whose alpha tracks the scroll position; only used for that when the
     * address has photos.
     */
    private Drawable abDrawable;
    /**
     * Scroll distance, in pixels, over which the toolbar fades from transparent to opaque.
     */
    private int photosHeight;
    private Tour placeTour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        photosHeight = getResources().getDimensionPixelSize(R.dimen.photos_height);

        abDrawable = getResources().getDrawable(R.drawable.ab_bg);
        // On API levels up to Jelly Bean, each invalidation of the drawable, which setAlpha
        // triggers, sets it again as the action bar background so the new alpha is applied; newer
        // levels skip this callback.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable.Callback mDrawableCallback = new Drawable.Callback() {
                @Override
                public void invalidateDrawable(Drawable who) {
                    getSupportActionBar().setBackgroundDrawable(who);
                }

                @Override
                public void scheduleDrawable(Drawable who, Runnable what, long when) {
                }

                @Override
                public void unscheduleDrawable(Drawable who, Runnable what) {
                }
            };
            abDrawable.setCallback(mDrawableCallback);
        }

        scroll_view = (ObservableScrollView) findViewById(R.id.scroll_view);
        top_spacer = findViewById(R.id.top_spacer);
        address_img = (ImageView) findViewById(R.id.address_img);
        address_name = (TextView) findViewById(R.id.address_name);
        address_text = (TextView) findViewById(R.id.address_text);
        address_address = (TextView) findViewById(R.id.address_address);
        address_phone_holder = findViewById(R.id.address_phone_holder);
        address_mobile_holder = findViewById(R.id.address_mobile_holder);
        address_phone = (TextView) findViewById(R.id.address_phone);
        address_mobile = (TextView) findViewById(R.id.address_mobile);
        address_email_holder = findViewById(R.id.address_email_holder);
        address_website_holder = findViewById(R.id.address_website_holder);
        address_email = (TextView) findViewById(R.id.address_email);
        address_website = (TextView) findViewById(R.id.address_website);
        address_description_holder = findViewById(R.id.address_description_holder);

        photos_wrapper = findViewById(R.id.photos_wrapper);
        poi_photos = (ViewPager) findViewById(R.id.poi_photos);
        poi_photo_title = (CirclePageIndicator) findViewById(R.id.poi_photo_title);
        poi_gallery = (ViewPager) findViewById(R.id.poi_gallery);
        poi_gallery_title = (CirclePageIndicator) findViewById(R.id.poi_gallery_title);
        gallery_close_btn = (ImageView) findViewById(R.id.gallery_close_btn);

        gallery_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGallery(false);
            }
        });

        poiGallery = findViewById(R.id.poi_gallery_holder);
        // The gallery overlay starts closed; showGallery keeps this flag in step with its
        // visibility.
        gallery_on = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            addressItem = (Address) extras.getParcelable("address");
        }
        // Without the extra, setupContent never runs and every view keeps its layout defaults,
        // with no photos, scroll fading or tour.
        if (addressItem != null) {
            setupContent(addressItem);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.address_details, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Street view is offered only once a tour has arrived; onTourLoad and showGallery re-run
        // this through supportInvalidateOptionsMenu.
        if (menu.findItem(R.id.action_street_view) != null) {
            menu.findItem(R.id.action_street_view).setVisible(placeTour != null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the three handled items return true, and other items take the
        // superclass's answer.
        boolean handled = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_street_view) {
            openStreetView();
        } else if (id == R.id.action_map) {
            startMapActivity();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void setupContent(Address address) {

        // A null or empty photo array takes the else branch, so the adapters are only built when
        // getCount has at least one photo to count.
        if (address.photos != null && address.photos.length > 0) {
            has_photo = true;
            // Alpha 0 makes the toolbar fully transparent over the photos at scroll 0;
            // onScrollChanged raises it.
            abDrawable.setAlpha(0);
            getSupportActionBar().setBackgroundDrawable(abDrawable);

            photoAdapter = new DetailPhotosAdapter(getApplicationContext());
            galleryAdapter = new DetailGalleryAdapter(getApplicationContext());
            poi_photos.setAdapter(photoAdapter);
            poi_photo_title.setViewPager(poi_photos);
            poi_gallery.setAdapter(galleryAdapter);
            poi_gallery_title.setViewPager(poi_gallery);

            photoAdapter.notifyDataSetChanged();
            galleryAdapter.notifyDataSetChanged();

            // One photo needs no page indicator.
            if (addressItem.photos.length == 1) {
                poi_photo_title.setVisibility(View.GONE);
            }
            // The fading listener is only registered when photos exist, and onScrollChanged checks
            // has_photo as well.
            scroll_view.setScrollViewListener(this);
        } else {
            // Without photos the photo area is hidden and the spacer takes its place at the top.
            photos_wrapper.setVisibility(View.GONE);
            top_spacer.setVisibility(View.VISIBLE);
        }

        address_name.setText(address.name);


        // The line is hidden only when both street address and city are empty; if either is
        // present the helper builds the full text.
        if (TextUtils.isEmpty(address.address) && TextUtils.isEmpty(address.city)) {
            address_address.setVisibility(View.GONE);
        } else {
            address_address.setText(AddressHelper.getFullAddress(address));
        }

        if (!TextUtils.isEmpty(address.phone)) {
            address_phone.setText(address.phone);
        } else {
            address_phone_holder.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(address.mobile)) {
            address_mobile.setText(address.mobile);
        } else {
            address_mobile_holder.setVisibility(View.GONE);
        }

        // Unlike phone, mobile and website, the email is trimmed first, so a value of only spaces
        // also hides its row.
        if (address.email == null || TextUtils.isEmpty(address.email.trim())) {
            address_email_holder.setVisibility(View.GONE);
        } else {
            address_email.setText(address.email);
        }


        if (!TextUtils.isEmpty(address.website)) {
            address_website.setText(address.website);
        } else {
            address_website_holder.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(address.description)) {
            // The description is rendered as HTML, so its tags become formatting instead of
            // showing as text.
            address_text.setText(Html.fromHtml(address.description));
        } else {
            address_description_holder.setVisibility(View.GONE);
        }

        // load tour
        loadTour(address.latitude, address.longitude);


        }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hands orientation back to the user's setting before the new rotation is read.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        orientation = getWindow().getWindowManager().getDefaultDisplay()
                .getOrientation();
        // Any rotation other than ROTATION_0 opens the full gallery, but only when photos exist
        // and it is not already open; turning back to ROTATION_0 leaves it open.
        if (orientation != Surface.ROTATION_0 && has_photo && !gallery_on) {
            showGallery(true);
        }
    }

    @Override
    public void onScrollChanged(int x, int y) {
        if (has_photo) {
            // The offset is clamped to 0..photosHeight before dividing; e.g. with photosHeight
            // 300, y = 150 gives ratio 0.5 and alpha 127 (127.5 truncated), negative y gives 0 and
            // y of 300 or more gives 255.
            float ratio = (float) Math.min(Math.max(y, 0), photosHeight) / photosHeight;
            int newAlpha = (int) (255 * ratio);
            abDrawable.setAlpha(newAlpha);
        }
    }


    /**
     * Inline photo pager; each page loads one entry of addressItem.photos, and tapping it opens
     * the full gallery.
     */
    private class DetailPhotosAdapter extends PagerAdapter {

        private LayoutInflater mInflater;

        public DetailPhotosAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return addressItem.photos.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Inflated without a parent, added to the container at index 0 and returned as the
            // page key, which isViewFromObject matches by identity.
            View detail_thumbnail = mInflater.inflate(R.layout.detail_thumbnail, null, false);


            ImageView photo = (ImageView) detail_thumbnail.findViewById(R.id.photo);

            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGallery(true);
                }
            });


            try {
                // Image address is the image base plus the photo's stored path; Picasso loads it
                // asynchronously, and any exception is printed while the page is still added with
                // an empty image.
                String photo_url = Const.BASE_IMG_URL+ addressItem.photos[position];

                Picasso.with(getApplicationContext()).load(photo_url).into(photo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            container.addView(detail_thumbnail, 0);
            return detail_thumbnail;
        }

        @Override
        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView((View) object);
        }

    }

    /**
     * Full-screen gallery pager over the same photo array; it builds pages like the inline adapter
     * but its photos have no click listener.
     */
    private class DetailGalleryAdapter extends PagerAdapter {

        private LayoutInflater mInflater;

        public DetailGalleryAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return addressItem.photos.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View detail_thumbnail = mInflater.inflate(R.layout.detail_thumbnail, null, false);

            ImageView photo = (ImageView) detail_thumbnail.findViewById(R.id.photo);

            try {
                String photo_url = Const.BASE_IMG_URL+ addressItem.photos[position];

                Picasso.with(getApplicationContext()).load(photo_url).into(photo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            container.addView(detail_thumbnail, 0);
            return detail_thumbnail;
        }

        @Override
        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView((View) object);
        }

    }

    /**
     * Toggles the gallery with the fade animation.
     */
    private void showGallery(boolean on) {
        showGallery(on, true);
    }

    /**
     * Opening hides the toolbar and jumps the gallery to the inline pager's page, closing copies
     * the page back and shows the toolbar; e.g. opened from inline page 2 and swiped to 4, closing
     * leaves the inline pager on 4.
     */
    private void showGallery(boolean on, boolean also_animate) {
        if (on) {
            getSupportActionBar().hide();
            if (also_animate) {
                poiGallery.startAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_in));
            }

            poiGallery.setVisibility(View.VISIBLE);
            poi_gallery.setCurrentItem(poi_photos.getCurrentItem(), false);
            gallery_on = true;

        } else {
            if (also_animate) {
                poiGallery.startAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_out));
            }
            poiGallery.setVisibility(View.GONE);
            poi_photos.setCurrentItem(poi_gallery.getCurrentItem(), false);
            getSupportActionBar().show();
            gallery_on = false;

        }
        // Refreshes the menu and both pagers after each toggle.
        supportInvalidateOptionsMenu();
        // The adapters stay null when the address has no photos.
        if (photoAdapter != null) {
            photoAdapter.notifyDataSetChanged();
        }
        if (galleryAdapter != null) {
            galleryAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // With the gallery open, Back only closes it; otherwise the key goes to the superclass,
        // which normally leaves the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && gallery_on) {
            showGallery(false);
            handled = true;
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }


    private void startMapActivity() {
        // The map screen receives the same Address under the same "address" key this activity
        // reads.
        Intent mapIntent = new Intent(this, MapActivity.class);
        Bundle bundleForObject = new Bundle();
        bundleForObject.putParcelable("address", addressItem);
        mapIntent.putExtras(bundleForObject);
        startActivity(mapIntent);
    }

    private void openStreetView() {
        // Does nothing until a tour has arrived, matching the hidden menu item.
        if (placeTour != null) {
            startStreetViewActivity(placeTour);
        }
    }

    @Override
    public void onTourLoad(Tour t) {
        super.onTourLoad(t);
        placeTour = t;
        supportInvalidateOptionsMenu();
    }

}
