/*
 * A settings screen built from R.xml.settings that shows a language list, an audio autoplay
 * checkbox, the time of the last update check and the app version. onActivityCreated looks up
 * these preferences and fills in their summaries, and onResume runs the current values through
 * onPreferenceChange so the summaries match the stored values. Picking a new language does not
 * save it. It first runs a carrier check through DataBaseHelper, and if that check passes it opens
 * DownloadActivity with the chosen language. Clicking the update entry starts CheckUpdatesTask,
 * which fetches a version string from a stored URL, compares it with the database, records the
 * time of the check and may offer a download. The checkingUpdate flag is shared between the click
 * handler and the task.
 */
package hub.mnetalking.com.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import hub.mnetalking.com.Const;
import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.BaseActivity;
import hub.mnetalking.com.activities.DownloadActivity;
import hub.mnetalking.com.activities.HomeActivity;
import hub.mnetalking.com.helpers.DataBaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class SettingsFragment extends PreferenceCompatFragment implements
		Preference.OnPreferenceChangeListener {

	private ListPreference settingLanguageList;
	/**
	 * Makes the first language call, which comes from onResume, only set the summary instead of
	 * treating the stored value as a user change.
	 */
	private boolean firstTime = true;
	private String currCity = "bg";

	/**
	 * Stored language read in onActivityCreated, defaulting to "en"; it is compared with new
	 * choices and reused when an update download is offered.
	 */
	private String currLang;

	private Preference lastUpdate;
	private Preference versionPreference;
	private PackageInfo pInfo;
	private String version;
	private CheckUpdatesTask checkUpdatesTask;
	private long lastUpdateTime;
	/**
	 * Set in onPreExecute and cleared in onPostExecute or onCancelled, so repeated clicks cannot
	 * start a second check while one is running.
	 */
	private boolean checkingUpdate = false;
	private CheckBoxPreference audio_autoplay;

	public SettingsFragment() {
	}

	/**
	 * Returns a new instance of SettingsFragment.
	 * @param args arguments for the fragment
	 * 
	 * @return new SettingsFragment instance
	 */

	public static SettingsFragment newInstance(Bundle args) {
		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Uses the listener as a summary refresher: the first language call only consumes
		// firstTime, and the autoplay call only returns true.
		onPreferenceChange(settingLanguageList, currLang);
		onPreferenceChange(audio_autoplay,
							PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).
											  getBoolean(MneTalking.SETTINGS_AUTOPLAY_KEY,
														 true));
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Tells HomeActivity which section title to show; other host activities are left alone.
		if (this.getActivity() instanceof HomeActivity)
			((HomeActivity) this.getActivity()).onSectionAttached(this.getString(R.string.action_settings));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels a running check so its callbacks do not touch a fragment that is going away.
		if (checkUpdatesTask != null) checkUpdatesTask.cancel(true);

		DataBaseHelper.getInstance(getActivity()).close();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		currLang = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(MneTalking.SETTINGS_LANGUAGE_KEY,
															 "en");
		settingLanguageList = (ListPreference) findPreference(MneTalking.SETTINGS_LANGUAGE_KEY);
		settingLanguageList.setDefaultValue(currLang);

		settingLanguageList.setOnPreferenceChangeListener(this);

		audio_autoplay = (CheckBoxPreference) findPreference(MneTalking.SETTINGS_AUTOPLAY_KEY);
		audio_autoplay.setDefaultValue(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).
											  getBoolean(MneTalking.SETTINGS_AUTOPLAY_KEY,
														 true));
		audio_autoplay.setOnPreferenceChangeListener(this);

		// A stored value of -1 means no check has been recorded yet, so the summary shows the
		// "unknown" text instead of a date.
		lastUpdate = findPreference(MneTalking.PREFERENCE_KEY_UPDATE);
		try {
			lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(lastUpdate.getContext()).
							getLong(MneTalking.SETTINGS_LAST_UPDATE, -1);
			if (lastUpdateTime != -1) {
				String updateText = String.format(this.getResources().getString(R.string.settings_updates_summary),
												  getLastUptadeDate(lastUpdateTime),
												  getLastUptadeTime(lastUpdateTime));
				lastUpdate.setSummary(updateText);
			} else {
				lastUpdate.setSummary(this.getResources().getString(R.string.update_unknown));
			}
		} catch (Exception e) {e.printStackTrace();}

		lastUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Ignored while a check is running. Off Wi-Fi the user is warned first, and the
				// warning's confirm button still starts the check.
				if (!checkingUpdate) {
					NetworkInfo mWifi = ((ConnectivityManager) getActivity().
							                                           getSystemService(Context.CONNECTIVITY_SERVICE)).
							                   getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (mWifi != null && mWifi.isConnectedOrConnecting())
						startUpdateTask();
					else
						showWarningDialog();
				}
				// Returning false leaves the click to normal preference handling after this code
				// has run.
				return false;
			}
		});

		versionPreference = findPreference(MneTalking.PREFERENCE_KEY_VERSION);
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package manager cannot find this package, the version summary falls back to
			// the Const.APP_VERSION constant.
			version = Const.APP_VERSION;
			e.printStackTrace();
		}
		versionPreference.setSummary(String.format(this.getResources().getString(R.string.settings_app_version_summary),
												   version));
	}

	private void startUpdateTask() {
		checkUpdatesTask = new CheckUpdatesTask();
		checkUpdatesTask.execute();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		String stringValue = value.toString();

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			// findIndexOfValue gives -1 for a value not in the list, and the summary is then
			// cleared to null instead of indexing out of range.
			int prefIndex = listPreference.findIndexOfValue(stringValue);
			preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

			if (preference.getKey().equals(MneTalking.SETTINGS_LANGUAGE_KEY)) {
				// When the language is changed after the first call, the method returns false,
				// which tells the framework not to save the value. The choice reaches the app only
				// through the FORCE_LANG extra when the download screen opens. Choosing the
				// current language again does nothing.
				if (firstTime) {
					firstTime = false;
				} else {
					if (!currLang.equalsIgnoreCase(value.toString())) { // is not equal to current language and Then Check is MTEL, if it is update
						startDownloadActivity(value.toString(), currCity);
					}
					return false; 
				}
			}

		} 

		return true;
	}

	/**
	 * Shown when Wi-Fi is off; confirming starts the update check over whatever connection is
	 * active.
	 */
	private void showWarningDialog() {
		if (this.getActivity() instanceof BaseActivity)
			((BaseActivity) this.getActivity()).showConfirmDialog(null, getString(R.string.wifi_off),
																  getString(R.string.download_now),
																  getString(R.string.close_text),
																  true, new ConfrimDialogFragment.ConfirmDialogListener() {
								
								@Override
								public void onConfirmed() {
									startUpdateTask();
								}
								
								@Override
								public void onCanceled() {
								}
							}, "WIFI_WARNING_DAILGO");
	}

	/**
	 * Shown when the server's version differs from the database; confirming downloads again with
	 * the current language.
	 */
	private void showProvidersErrorDialog() {
		if (this.getActivity() instanceof BaseActivity)
			((BaseActivity) this.getActivity()).
					showConfirmDialog(null, getString(R.string.update_avaible),
									  getString(R.string.download_now),
									  getString(R.string.close_text),
									  false, new ConfrimDialogFragment.ConfirmDialogListener() {
												  @Override
												  public void onConfirmed() {
													  startDownloadActivity(currLang, currCity);
												  }

												  @Override
												  public void onCanceled() {
												  }
							}, "UPDATE_DIALOG");
	}

	private String getLastUptadeTime(long time) {
		Calendar c = Calendar.getInstance();
		if (time != -1)
			c.setTimeInMillis(time);
		// The minute is zero-padded but the hour is not: 7 hours and 3 minutes gives "7:03", while
		// 14:30 gives "14:30". A time of -1 formats the current moment.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
	}
	
	private String getLastUptadeTime() {
		return getLastUptadeTime(-1);
	}
	
	private String getLastUptadeDate(long time) {
		Calendar c = Calendar.getInstance();
		if (time != -1)
			c.setTimeInMillis(time);
		// Calendar.MONTH counts from zero, so 1 is added and the third month prints as "3". Format
		// is day.month.year with no padding.
		return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	}
	
	private String getLastUptadeDate() {
		return getLastUptadeTime(-1);
	}

	private void startDownloadActivity(String lang, String city) {
		if (doCheck()) {
			Intent downloadActivity = new Intent(getActivity(), DownloadActivity.class);
			// Only the language is put into the intent; the city argument is not added.
			downloadActivity.putExtra("FORCE_LANG", lang);
			startActivity(downloadActivity);
		}
	}

	private boolean doCheck() { /*Check if sim is mtel, if not show error to get to network settings*/
		String isMNO = DataBaseHelper.getInstance(getActivity()).isPotentialCustomer();

		if (isMNO!=null) { // Show error dialog for mtel user to get to network settings
			// The dialog text is chosen by the prefix of the returned string: "220" and "250"
			// select two specific strings, and anything else uses the _en text.
			int txtResourse = R.string.switch_to_mtel_en;
			if (isMNO.startsWith("220"))
				txtResourse = R.string.switch_to_mtel_sr;
			else if (isMNO.startsWith("250"))
				txtResourse = R.string.switch_to_mtel_ru;

			if (getActivity() instanceof BaseActivity)
				((BaseActivity) getActivity()).showConfirmDialog(null, getString(txtResourse),
																 getString(R.string.goto_settings),
																 getString(R.string.close_text), false,
																 new ConfrimDialogFragment.ConfirmDialogListener() {

										@Override
										public void onConfirmed() {
											Intent network = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
											startActivity(network);
										}

										@Override
										public void onCanceled() {
										}
									},"CHANGE_LANG_NONMTS");

		} else if (DataBaseHelper.getInstance(getActivity()).isOtherCustomer()) {
			// A user flagged by isOtherCustomer gets a plain alert with no action, and the
			// download is blocked.
			if (getActivity() instanceof BaseActivity)
				((BaseActivity) getActivity()).showAlertDialog(null,
															   getString(R.string.mtel_only),
															   false,
															   new AlertDialogFragment.AlertDialogListener() {

																   @Override
																   public void onConfirmed() {}
															   }, "MTEL_ONLY_LANG");
		} else {
			// Only this branch allows the download; both dialog branches return false even if the
			// host is not a BaseActivity and no dialog appears.
			return true;
		}

		return false;
	}

	/**
	 * Runs one update check. onPreExecute marks the check as busy, doInBackground fetches and
	 * compares the version off the main thread, and onPostExecute or onCancelled clears the busy
	 * flag on the main thread.
	 */
	private class CheckUpdatesTask extends AsyncTask<Void, Void, Void> {

		URL url;
		HttpURLConnection conn;
		String updateUrl;
		private String latest_version;
		private boolean has_updates;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			checkingUpdate = true;
			has_updates = false;
			lastUpdate.setSummary(getResources().getString(R.string.settings_checking));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If the stored update URL is empty, no request is made and latest_version stays null.
			if (isCancelled()) return null;

			updateUrl = PreferenceManager.getDefaultSharedPreferences(getActivity().
					                                                          getApplicationContext()).getString(MneTalking.SETTINGS_CITY_UPDATE_URL, "");

			if (updateUrl.equals("")) return null;

			try 
			{
				url = new URL(updateUrl);

				conn = (HttpURLConnection) url.openConnection();
				// Connecting and reading each time out after 10000 ms, so a dead server cannot
				// hold the task for long.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);

				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				// The lines of the response are joined with no separator and then trimmed, so a
				// one-line version string such as "12\n" becomes "12".
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				latest_version = sb.toString().trim();
				in.close();
				// Compare the server's version with the latest one stored in the database
				if (latest_version != null) {
					try {
						Cursor versions = DataBaseHelper.getInstance(getActivity().getApplicationContext()).getLatestVersion();
						if (versions != null) {
							// Uses column 1 of the first row of the latest-version cursor. An
							// empty cursor or a matching string leaves has_updates false.
							if (versions.moveToFirst() && !latest_version.equals(versions.getString(1)))
								has_updates = true;

							versions.close();
						}
					} catch (Exception e) {e.printStackTrace();}
				}

			} catch (MalformedURLException mue) {
				mue.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception e) {e.printStackTrace();}
			finally {
				if (conn != null) conn.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On cancel, Android calls onCancelled instead of this method, so this check is only a
			// guard.
			if (isCancelled()) return ;

			// The fragment may have been detached while the request was running, and getResources
			// would then fail.
			if (!isAdded()) return ;

			checkingUpdate = false;
			// A request that got no version from the server failed: it is neither shown nor stored.
			if (!updateUrl.equals("") && latest_version == null) {
				// latest_version is still null only if an exception was thrown before the response
				// was read.
				lastUpdate.setSummary(getResources().getString(R.string.common_error));
				return;
			}
			// The time shown and the time stored are both the moment the task finished, not the
			// moment the server answered.
			String updateText = String.format(getResources().getString(R.string.settings_updates_summary),
											  getLastUptadeDate(-1),
											  getLastUptadeTime(-1));
			lastUpdate.setSummary(updateText);

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().
                    getApplicationContext()).edit();
			// commit writes the preference synchronously, so the next onActivityCreated reads this
			// timestamp.
			editor.putLong(MneTalking.SETTINGS_LAST_UPDATE, System.currentTimeMillis()); 
			editor.commit(); 

			if (has_updates) {
				showProvidersErrorDialog();
			}
		}

		/**
		 * Clears the busy flag so a later click can start a new check after a cancel.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			checkingUpdate = false;
		}

	}

}
