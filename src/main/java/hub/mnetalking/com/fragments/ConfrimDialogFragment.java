/*
 * Builds a two-button AlertDialog from the arguments Bundle each time onCreateDialog runs. Both
 * button clicks and a cancel end in the one ConfirmDialogListener. That listener is a plain field
 * set by the caller, so it must be set again after the fragment is recreated.
 */
package hub.mnetalking.com.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Question with a confirm and a cancel button, built from the arguments "title", "message",
 * "ok" and "cancel" (the button texts) and "cancelable". The confirm button calls onConfirmed;
 * the cancel button and cancelling the dialog call onCanceled.
 */
public class ConfrimDialogFragment extends DialogFragment {

    public interface ConfirmDialogListener {
        void onConfirmed();

        void onCanceled();
    }

    private ConfirmDialogListener confirmDialogListener;

    /**
     * Arguments rather than constructor parameters let the framework recreate the fragment with
     * its no-argument constructor and keep the texts.
     */
    public static ConfrimDialogFragment newInstance(Bundle args) {
        ConfrimDialogFragment fragment = new ConfrimDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setConfirmDialogListener(ConfirmDialogListener confirmDialogListener) {
        this.confirmDialogListener = confirmDialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "cancelable" reads as false, which leaves the two buttons as the only way out
        // of the dialog.
        setCancelable(getArguments().getBoolean("cancelable"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmDialogListener != null) {
                            confirmDialogListener.onConfirmed();
                        }
                    }
                })
                .setNegativeButton(args.getString("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button click dismisses the dialog without cancelling it, so onCancel
                        // below does not run for this click. That is why onCanceled is called here
                        // as well; one user action reaches the listener once.
                        if (confirmDialogListener != null) {
                            confirmDialogListener.onCanceled();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for back or an outside touch, which are possible only when "cancelable" was true.
        // With a listener set, these end in the same onCanceled as the cancel button.
        super.onCancel(dialog);
        if (confirmDialogListener != null) {
            confirmDialogListener.onCanceled();
        }
    }
}
