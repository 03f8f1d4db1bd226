/*
 * Shows a language menu and passes the chosen language to the hosting DownloadActivity, which then
 * shows its connectivity screen. The "me" choice goes straight through. The "ru" and "en" choices
 * first ask DataBaseHelper about the user's carrier and, depending on the answer, show a dialog
 * instead of switching.
 */
package hub.mnetalking.com.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.BaseActivity;
import hub.mnetalking.com.activities.DownloadActivity;
import hub.mnetalking.com.helpers.DataBaseHelper;

public class HomeLanguageFragment extends Fragment implements View.OnClickListener{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.home_language, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The listeners are attached before super, once the view from onCreateView exists.
        getView().findViewById(R.id.lang_me_menu).setOnClickListener(this);
        getView().findViewById(R.id.lang_ru_menu).setOnClickListener(this);
        getView().findViewById(R.id.lang_en_menu).setOnClickListener(this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()){

            // "me" needs no check; the other two languages go through doCheck first.
            case R.id.lang_me_menu:

                loadLanguage("me");
                break;

            case R.id.lang_ru_menu:

                if(doCheck())
                    loadLanguage("ru");
                break;

            case R.id.lang_en_menu:

                if(doCheck())
                    loadLanguage("en");
                break;
        }
    }

    /**
     * Does nothing unless the host is a DownloadActivity.
     */
    private void loadLanguage(String language){

        if(getActivity() instanceof DownloadActivity){

            ((DownloadActivity)getActivity()).setLanguage(language);
            ((DownloadActivity)getActivity()).showConnectivityFragment();
        }
    }

    /**
     * Returns true only when the helper reports neither a potential customer nor another customer;
     * in both other cases it shows a dialog and returns false.
     */
    private boolean doCheck(){

        boolean proceed = false;
        String mtsMcc = null;

        // A non-null result is a code string whose prefix picks the message text below.
        mtsMcc = DataBaseHelper.getInstance(getActivity()).isPotentialCustomer();
        if(mtsMcc != null)
        {
            int notif_text = R.string.switch_to_mtel_en;

            // A prefix of "220" picks the _sr text, "250" the _ru text, and any other prefix keeps
            // the _en default.
            if(mtsMcc.startsWith("220"))
                notif_text = R.string.switch_to_mtel_sr;
            else if(mtsMcc.startsWith("250"))
                notif_text = R.string.switch_to_mtel_ru;
            // The confirm dialog is shown only when the host is a BaseActivity; either way doCheck
            // returns false here.
            if(getActivity() instanceof BaseActivity)
                ((BaseActivity)getActivity()).showConfirmDialog(null, getString(notif_text),
                        getString(R.string.goto_settings), getString(R.string.close_text), false, new ConfrimDialogFragment.ConfirmDialogListener() {

                            @Override
                            public void onConfirmed() {

                                // Confirming opens the system network operator settings screen
                                // through its action string.
                                Intent intent = new Intent("android.settings.NETWORK_OPERATOR_SETTINGS");
                                startActivity(intent);
                            }

                            @Override
                            public void onCanceled() {
                            }
                        }, "CHANGE_LANG_NONMTS");
        }
        else if(DataBaseHelper.getInstance(getActivity()).isOtherCustomer()){

            // This alert's confirm does nothing, so the user simply stays on the menu.
            if(getActivity() instanceof BaseActivity)
                ((BaseActivity)getActivity()).showAlertDialog(null, getString(R.string.mtel_only), false, new AlertDialogFragment.AlertDialogListener() {

                    @Override
                    public void onConfirmed() {
                    }
                }, "MTEL_ONLY_LANG");
        }
        else
            proceed = true;

        return proceed;
    }
}
