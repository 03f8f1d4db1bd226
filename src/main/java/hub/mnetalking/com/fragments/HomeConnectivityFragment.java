/*
 * Shows a screen offering to download data for the host's current city, with a Wi‑Fi download
 * button when Wi‑Fi is connected or connecting, and a mobile-data button showing the download size
 * otherwise. updateUi rebuilds the texts, icon and button visibility on resume, on configuration
 * changes and on each connectivity broadcast. The receiver is registered in onResume and
 * unregistered in onPause. Both download buttons ask the host DownloadActivity to show its
 * download fragment, and skip finishes the activity.
 */
package hub.mnetalking.com.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.DownloadActivity;

public class HomeConnectivityFragment extends Fragment implements View.OnClickListener {

    private TextView connectivity_text;
    private Button download_btn;
    private RelativeLayout download_btn_mobile;
    private TextView skip_btn;
    private ImageView wifi_icon;
    private TextView download_mobile_size, download_mobile_heading, download_mobile_subheading;
    /**
     * Created in onActivityCreated and registered only between onResume and onPause, so the UI is
     * not updated while paused.
     */
    private BroadcastReceiver networkStateReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not kept across configuration changes; it is recreated with its
        // activity.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_connectivity, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies all texts and drawables so they match the new configuration's resources.
        updateUi();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view is looked up here; onActivityCreated and updateUi rely on these fields being
        // non-null.
        connectivity_text = (TextView) getView().findViewById(R.id.connectivity_text);
        download_btn = (Button) getView().findViewById(R.id.download_btn);
        download_btn_mobile = (RelativeLayout) getView().findViewById(R.id.download_btn_mobile);
        skip_btn = (TextView) getView().findViewById(R.id.skip_btn);
        wifi_icon = (ImageView) getView().findViewById(R.id.wifi_icon);
        download_mobile_size = (TextView) getView().findViewById(R.id.download_mobile_size);
        download_mobile_heading = (TextView) getView().findViewById(R.id.download_mobile_heading);
        download_mobile_subheading = (TextView) getView().findViewById(R.id.download_mobile_subheading);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        download_btn.setOnClickListener(this);
        download_btn_mobile.setOnClickListener(this);
        skip_btn.setOnClickListener(this);
        networkStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateUi();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkStateReceiver, intentFilter);
        // Refreshes right away so the screen shows the current state without waiting for a
        // broadcast.
        updateUi();
    }

    /**
     * Chooses the layout from the Wi‑Fi network state alone. For example, a city size of 25 is
     * shown as "25" above "MB" on the mobile button.
     */
    private void updateUi() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Casts the host to DownloadActivity without a check, so this fragment only works inside
        // that activity.
        if (((DownloadActivity) getActivity()).getCurrentCity() != null) {
            download_mobile_size.setText(((DownloadActivity) getActivity()).getCurrentCity().getSize() + "\nMB");
        }
        download_mobile_heading.setText(getResources().getString(R.string.download_mobile_heading));
        download_mobile_subheading.setText(getResources().getString(R.string.download_mobile_subheading));

        if (mWifi != null && mWifi.isConnectedOrConnecting()) {
            connectivity_text.setText(getResources().getString(R.string.home_wifi_on));
            download_btn.setText(getResources().getString(R.string.download_now));
            download_btn.setVisibility(View.VISIBLE);
            skip_btn.setText(getResources().getString(R.string.no_thanks));
            wifi_icon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_on));
            download_btn_mobile.setVisibility(View.GONE);
        } else {
            connectivity_text.setText(getResources().getString(R.string.home_wifi_off));
            download_btn_mobile.setVisibility(View.VISIBLE);
            download_btn.setText(getResources().getString(R.string.download_now));
            download_btn.setVisibility(View.GONE);
            skip_btn.setText(getResources().getString(R.string.no_thanks));
            wifi_icon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_off));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration made in onResume.
        if (networkStateReceiver != null) {
            getActivity().unregisterReceiver(networkStateReceiver);
        }
    }

    @Override
    public void onClick(View v) {

        // Both download buttons lead to the same download fragment; the only difference is which
        // connection state made them visible.
        switch (v.getId()) {
            case R.id.download_btn:
                if (getActivity() instanceof DownloadActivity) {
                    ((DownloadActivity) getActivity()).showDownloadFragment();
                }
                break;
            case R.id.download_btn_mobile:
                if (getActivity() instanceof DownloadActivity) {
                    ((DownloadActivity) getActivity()).showDownloadFragment();
                }
                break;
            case R.id.skip_btn:
                getActivity().finish();
                break;
        }
    }
}
