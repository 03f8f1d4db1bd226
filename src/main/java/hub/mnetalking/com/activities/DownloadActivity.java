package hub.mnetalking.com.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.fragments.HomeConnectivityFragment;
import hub.mnetalking.com.fragments.HomeDownloadFragment;
import hub.mnetalking.com.fragments.HomeLanguageFragment;
import hub.mnetalking.com.models.ApplicationData;
import hub.mnetalking.com.models.City;

/**
 * Downloads the city database: language picker, then the connectivity screen, then the download
 * and import. With the FORCE_LANG extra (a language change in the settings) it starts at the
 * connectivity screen for that language. Once the import is done, home opens.
 */
public class DownloadActivity extends BaseActivity {

    private static final String STATE_LANGUAGE = "language";

    /**
     * The chosen language, null until one is set.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        if (savedInstanceState == null) {
            String forceLang = getIntent().getStringExtra("FORCE_LANG");
            if (forceLang != null) {
                setLanguage(forceLang);
                showConnectivityFragment();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.download_container, new HomeLanguageFragment()).commit();
            }
        } else {
            language = savedInstanceState.getString(STATE_LANGUAGE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_LANGUAGE, language);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void showConnectivityFragment() {
        // Also called from the download fragment's handler, possibly after the state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.download_container, new HomeConnectivityFragment()).commitAllowingStateLoss();
    }

    /**
     * Shows the download screen and, once its receiver is registered, tells it to start.
     */
    public void showDownloadFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.download_container, new HomeDownloadFragment()).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MneTalking.START_DOWNLOAD_INTENT)
                .putExtra("DOWNLOAD_EXTRA", MneTalking.ACTION_START_DOWNLOAD));
    }

    /**
     * The first city of the chosen language, or null while no language is set.
     */
    public City getCurrentCity() {
        if (language == null) {
            return null;
        }
        return ApplicationData.getInstance(getApplicationContext()).getCityList(language).get(0);
    }

    /**
     * Called from the import thread once the database is in place: stores the update time, the
     * language and the city's version url, then opens home on a new task.
     */
    public void setLastUpdate() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putLong(MneTalking.SETTINGS_LAST_UPDATE, System.currentTimeMillis())
                        .putString(MneTalking.SETTINGS_LANGUAGE_KEY, language)
                        .putString(MneTalking.SETTINGS_CITY_UPDATE_URL, getCurrentCity().getVersionUrl())
                        .commit();

                Intent home = new Intent(DownloadActivity.this, HomeActivity.class);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
                finish();
            }
        });
    }
}
