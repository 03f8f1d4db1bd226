/*
 * Shows a spinning ProgressDialog with the message from the arguments. It has no buttons, so the
 * listener only hears from it when the user cancels it, which "cancelable" must allow. Code that
 * ends the work itself dismisses the fragment without any callback.
 */
package hub.mnetalking.com.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog built from the arguments "message" and "cancelable". Cancelling
 * it calls the ProgressDialogListener.
 */
public class ProgressDialogFragment extends DialogFragment {

    public interface ProgressDialogListener {
        void onCanceled();
    }

    private ProgressDialogListener progressDialogListener;

    public static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setProgressDialogListener(ProgressDialogListener progressDialogListener) {
        this.progressDialogListener = progressDialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "cancelable" reads as false; the dialog then stays until it is dismissed in
        // code.
        setCancelable(getArguments().getBoolean("cancelable"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // No progress value is ever set, so a spinner is shown instead of a bar with a count.
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString("message"));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // With no listener set, for example after recreation, a cancel only closes the dialog.
        if (progressDialogListener != null) {
            progressDialogListener.onCanceled();
        }
    }
}
