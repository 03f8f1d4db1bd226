/*
 * A DialogFragment that reads its title, message and cancelable flag from the arguments Bundle
 * each time the dialog is built, so these survive recreation. The listener is a plain field set by
 * the caller, so after the fragment is recreated it is null until set again.
 */
package hub.mnetalking.com.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Alert with a title, a message and an OK button, built from the arguments "title", "message"
 * and "cancelable". OK calls the AlertDialogListener.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogListener {
        void onConfirmed();
    }

    private AlertDialogListener alertDialogListener;

    /**
     * The values travel as fragment arguments rather than constructor parameters, so the framework
     * can recreate the fragment with its no-argument constructor and still find them.
     */
    public static AlertDialogFragment newInstance(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogListener(AlertDialogListener alertDialogListener) {
        this.alertDialogListener = alertDialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean gives false when "cancelable" is missing, so back and outside taps do nothing
        // unless the caller sets it to true. getArguments() must not be null here, so the fragment
        // has to come from newInstance with a Bundle.
        setCancelable(getArguments().getBoolean("cancelable"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, a click on OK only dismisses the dialog.
                        if (alertDialogListener != null) {
                            alertDialogListener.onConfirmed();
                        }
                    }
                })
                .create();
    }
}
