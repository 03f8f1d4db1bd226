/*
 * Shows a dialog form for composing a post made of a text and an optional photo. Taking or picking
 * the photo is left to the PublishFormListener. The host then hands the chosen file back through
 * updatePhoto, which swaps the input form for an image preview, while removePhoto swaps back and
 * clears the path. Publish passes the current imgPath, which is null when no photo is set, along
 * with the text, to onSubmited; Close calls onCanceled, and onDismissed follows any dismissal.
 */
package hub.mnetalking.com.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import hub.mnetalking.com.R;

public class PublishPostDialog extends DialogFragment {

    private View form;
    private View post_img_preview;
    private EditText photo_text;

    private ImageButton capture_photo;
    private ImageButton select_gallery;
    private ImageButton remove_photo;
    private ImageView preview_post_img;

    private PublishFormListener publishFormListener;

    /**
     * Set by updatePhoto and reset to null by removePhoto; this value is what gets submitted.
     */
    private String imgPath; // the image path.
    private Bitmap bitmap;

    public static PublishPostDialog newInstance(Bundle args) {
        PublishPostDialog frag = new PublishPostDialog();
        frag.setArguments(args);
        return frag;
    }

    public PublishPostDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with no parent because AlertDialog.Builder hosts it through
        // setView.
        View view = inflater.inflate(R.layout.fragment_new_post, null);

        form = view.findViewById(R.id.form);
        photo_text = (EditText) view.findViewById(R.id.photo_text);

        capture_photo = (ImageButton) view.findViewById(R.id.capture_photo);
        capture_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button checks for a listener first, so the dialog still works when none is
                // assigned.
                if (publishFormListener !=  null)
                    publishFormListener.onCameraSelected();
            }
        });

        select_gallery = (ImageButton) view.findViewById(R.id.select_gallery);
        select_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (publishFormListener !=  null)
                    publishFormListener.onGallerySelected();
            }
        });

        preview_post_img = (ImageView) view.findViewById(R.id.preview_post_img);

        post_img_preview = view.findViewById(R.id.post_img_preview);
        remove_photo = (ImageButton) view.findViewById(R.id.remove_post_photo);
        remove_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is cleared locally before the listener hears of it, so the host sees
                // the form already reset.
                removePhoto();
                if (publishFormListener !=  null)
                    publishFormListener.onImageRemoved();
            }
        });


        builder.setView(view);
        builder.setPositiveButton(R.string.publish,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (publishFormListener !=  null)
                            publishFormListener.onSubmited(imgPath, photo_text.getText().toString());
                    }
                }
        );

        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (publishFormListener !=  null)
                            publishFormListener.onCanceled();
                    }
                }
        );

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // AlertDialog buttons dismiss the dialog, so onDismissed also follows onSubmited or
        // onCanceled, as well as a back press or an outside tap.
        if (publishFormListener != null)
            publishFormListener.onDismissed();
    }

    /**
     Assigns a PublishFormListener.
     @param listener your PublishFormListener implementation.
     */
    public void setPublishFormListener(PublishFormListener listener) {
        publishFormListener = listener;
    }

    /**
     * Does nothing unless the fragment is attached and onCreateDialog has created the views.
     * Otherwise it stores the path, decodes the file, shows the preview and hides the form.
     * BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the preview
     * empty.
     */
    public void updatePhoto(String path) {
        if (isAdded()) {
            if (preview_post_img != null && post_img_preview != null && form != null) {
                imgPath = path;
                bitmap = BitmapFactory.decodeFile(path);
                preview_post_img.setImageBitmap(bitmap);
                post_img_preview.setVisibility(View.VISIBLE);
                form.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dereferences the views without checks, so it must only run after onCreateDialog. It reverses
     * updatePhoto: the path is cleared, the form is shown again and the preview image is released.
     */
    public void removePhoto() {
        imgPath = null;
        form.setVisibility(View.VISIBLE);
        post_img_preview.setVisibility(View.GONE);
        preview_post_img.setImageBitmap(null);
    }

    /**
     Interface to listen the form events.
     */
    public interface PublishFormListener {
        /**
         Called when the form is submited.
         @param imagePath the image path or null.
         @param photoText the description text of the post.
         */
        void onSubmited(String imagePath, String photoText);

        /**
         Called when the form is cancelled.
         */
        void onCanceled();

        /**
         Called when the form is dismissed.
         */
        void onDismissed();

        /**
         Called when the camera button is selected.
         */
        void onCameraSelected();

        /**
         Called when the gallery button is selected.
         */
        void onGallerySelected();

        /**
         Called when the remove image button is selected.
         */
        void onImageRemoved();
    }

}
