/*
 * A base activity for the app's screens. It applies the language stored in default shared
 * preferences to the activity's resources on create and on every resume. It shows and dismisses
 * confirm, progress and alert dialog fragments by tag, so that each tag has at most one dialog
 * that this code adds. doCheck gates features on customer checks read from DataBaseHelper.
 * loadTour projects a latitude/longitude to Mercator meters, requests a Tour through Api, and
 * reports the result through the onTourLoadStart, onTourLoad and onTourLoadFail hooks, which are
 * empty here for subclasses to override.
 */
package hub.mnetalking.com.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.fragments.AlertDialogFragment;
import hub.mnetalking.com.fragments.ConfrimDialogFragment;
import hub.mnetalking.com.fragments.ProgressDialogFragment;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.models.Tour;
import hub.mnetalking.com.network.Api;
import hub.mnetalking.com.network.RequestListener;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    
    /**
     * Default fragment tags, used when a caller passes a null tag; reusing a tag replaces the
     * dialog already shown under it.
     */
    private static final String ALERT_DIALOG_TAG = "alert_dialog_tag";
    private static final String CONFIRM_DIALOG_TAG = "confirm_dialog_tag";
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog_tag";
    /**
     * Set in onCreate, so getSharedPreferences() returns null if it is called before onCreate.
     */
    private SharedPreferences preferences;
    private String languageToLoad;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setAppLocale, which reads the language from these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setAppLocale();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so a language changed on another screen takes effect when the
        // user returns here.
        setAppLocale();
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    private void setAppLocale() {
        // Falls back to "en" when no language has been saved.
        languageToLoad  = preferences.getString(MneTalking.SETTINGS_LANGUAGE_KEY, "en");
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updates the base context's resources, so later getString calls on this activity return
        // strings for the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    protected String getLanguageToLoad() {
        return languageToLoad;
    }

    /**
     * Builds the dialog's arguments under the keys "title", "message", "ok", "cancel" and
     * "cancelable"; a null tag falls back to CONFIRM_DIALOG_TAG.
     */
    public void showConfirmDialog(final String title, final String message, final String yes, final String no, final boolean cancelable,
                                  final ConfrimDialogFragment.ConfirmDialogListener confirmDialogClickListener, String tag) {
        try {
            if (tag == null) tag = CONFIRM_DIALOG_TAG;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
            if (prev != null) {
                // Removal and the new show happen in one transaction, so the old dialog with this
                // tag is replaced rather than stacked.
                ft.remove(prev);
            }
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("ok", yes);
            args.putString("cancel", no);
            args.putBoolean("cancelable", cancelable);
            ConfrimDialogFragment newFragment = ConfrimDialogFragment.newInstance(args);
            if (confirmDialogClickListener != null) {
                newFragment.setConfirmDialogListener(confirmDialogClickListener);
            }
            // show() adds the fragment with this tag and commits the transaction that also holds
            // the removal above.
            newFragment.show(ft, tag);
        } catch (Exception e) {
            // Any exception, such as a commit after the activity state was saved, is printed and
            // swallowed, so the dialog just does not appear.
            e.printStackTrace();
        }
    }

    public void showConfirmDialog(String message, String yes, String no, ConfrimDialogFragment.ConfirmDialogListener confirmDialogClickListener) {
        showConfirmDialog(null, message, yes, no, true, confirmDialogClickListener, CONFIRM_DIALOG_TAG);
    }
    
    /**
     * Does nothing when no fragment carries the tag.
     */
    public void dismissDialog(String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
                // Allowing state loss lets a dismissal still go through after the activity state
                // has been saved.
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace-by-tag pattern as showConfirmDialog, with only a message and a cancelable flag
     * as arguments.
     */
    public void showProgressDialog(final String message, String tag, boolean cancelable, ProgressDialogFragment.ProgressDialogListener progressDialogListener) {
        try {
            if (tag == null) tag = PROGRESS_DIALOG_TAG;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle args = new Bundle();
            args.putString("message", message);
            args.putBoolean("cancelable", cancelable);
            ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance(args);
            if (progressDialogListener != null) {
                newFragment.setProgressDialogListener(progressDialogListener);
            }
            newFragment.show(ft, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable and without a listener, so the dialog stays until dismissProgressDialog is
     * called.
     */
    public void showProgressDialog(String message) {
        showProgressDialog(message, PROGRESS_DIALOG_TAG, false, null);
    }

    public void showProgressDialog() {
        showProgressDialog(null, PROGRESS_DIALOG_TAG, false, null);
    }

    public void dismissProgressDialog() {
        dismissDialog(PROGRESS_DIALOG_TAG);
    }

    public void showAlertDialog(final String title, final String message, boolean cancelable, final AlertDialogFragment.AlertDialogListener alertDialogClickListener, String tag) {
        try {
            if (tag == null) tag = ALERT_DIALOG_TAG;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putBoolean("cancelable", cancelable);
            AlertDialogFragment newFragment = AlertDialogFragment.newInstance(args);
            if (alertDialogClickListener != null) {
                newFragment.setAlertDialogListener(alertDialogClickListener);
            }
            newFragment.show(ft, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelable, no listener, and the null tag resolves to ALERT_DIALOG_TAG.
     */
    public void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, true, null, null);
    }

    public void showFarawayDialog() {
        // Uses its own tag, so it does not replace a general alert shown under ALERT_DIALOG_TAG.
        showAlertDialog(null, getString(R.string.faraway), true, null, "FARAWAY_TAG");
    }

    /**
     * Returns true only when isPotentialCustomer returns null and isOtherCustomer is false; in
     * either other case it shows a non-cancelable dialog and returns false.
     */
    protected boolean doCheck() {
        String mcc = DataBaseHelper.getInstance(this).isPotentialCustomer();
        if (mcc != null) {
            int r = R.string.switch_to_mtel_en;
            // The message is chosen by prefix: "220..." selects the _sr string, "250..." the _ru
            // string, and any other value keeps the _en string.
            if(mcc.startsWith("220"))
                r = R.string.switch_to_mtel_sr;
            else if(mcc.startsWith("250"))
                r = R.string.switch_to_mtel_ru;
            showConfirmDialog(null, getString(r), getString(R.string.goto_settings), getString(R.string.close_text), false, new ConfrimDialogFragment.ConfirmDialogListener() {
                @Override
                public void onConfirmed() {
                    // Confirming opens the system network operator settings screen.
                    Intent intent = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void onCanceled() {

                }
            }, "CHANGE_LANG_NONMTS");
            return false;
        } else if(DataBaseHelper.getInstance(this).isOtherCustomer()) {
            showAlertDialog(null, getString(R.string.mtel_only), false, new AlertDialogFragment.AlertDialogListener() {
                @Override
                public void onConfirmed() {

                }
            }, "MTEL_ONLY_LANG");
            return false;
        }
        return true;
    }

    /**
     * Passes the tour as a Parcelable under the key "tour" to TourActivity.
     */
    public void startStreetViewActivity(Tour tour) {
        Intent intent = new Intent(this, TourActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("tour", tour);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void loadTour(double latitude, double longitude) {
        // Called before the request starts, so subclasses can show loading state.
        onTourLoadStart();
        double[] mercatorPoint = projectMerkator(latitude, longitude);
        Api.getInstance().getTour(mercatorPoint[0], mercatorPoint[1], new RequestListener<Tour>() {
            @Override
            public void onRequestFailure(VolleyError exception) {
                // Callbacks are skipped while the activity is finishing, so hooks never run on a
                // closing screen.
                if (!isFinishing())
                onTourLoadFail();
            }

            @Override
            public void onRequestSuccess(Tour response) {
                if (!isFinishing()) {
                    // A null response or one with an empty id counts as a failure, so onTourLoad
                    // only receives tours that have an id.
                    if (response != null && !TextUtils.isEmpty(response.id)) {
                        onTourLoad(response);
                    } else {
                        onTourLoadFail();
                    }
                }
            }
        });
    }

    /**
     * Empty hooks; subclasses override only the ones they need.
     */
    public void onTourLoadStart() {

    }

    public void onTourLoad(Tour tour) {

    }

    public void onTourLoadFail() {

    }

    // Converts WGS84 latitude/longitude to spherical (Web) Mercator coordinates in meters.
    private double[] projectMerkator(double lat, double lng) {
        // Example: lng 180 gives x = 20037508.34, the edge of the projection; lng 0 gives x = 0.
        double x = 20037508.34 * lng / 180;
        // For lat 0, tan(90·π/360) = tan(π/4) = 1 and log 1 = 0, so y = 0; values grow without
        // bound as lat approaches ±90.
        double y = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);
        y = 20037508.34 * y / 180;
        return new double[] {x, y};
    }
}
