package hub.mnetalking.com.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images stored as blobs in the database's resources table into ImageViews. The blob is
 * read and decoded on one worker thread and set on the view on the main thread.
 */
public class ImageDownloader {

    private static final int FADE_DURATION = 200;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageDownloader(Context context) {
        this.context = context;
    }

    /**
     * Clears the view, then loads the resource with the given id into it. The view is tagged with
     * the id, so a recycled view that has been asked for another id meanwhile keeps the newer
     * image. fade: when true the image fades in once it arrives.
     */
    public void download(final String resourceId, final ImageView view, final boolean fade) {
        view.setTag(resourceId);
        view.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Cursor c = null;
                try {
                    c = DataBaseHelper.getInstance(context).getImageSingle(resourceId);
                    if (c != null && c.getCount() > 0) {
                        byte[] data = c.getBlob(0);
                        if (data != null) {
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null || !resourceId.equals(view.getTag())) {
                            return;
                        }
                        view.setImageBitmap(result);
                        if (fade) {
                            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                            fadeIn.setDuration(FADE_DURATION);
                            view.startAnimation(fadeIn);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the worker and drops results not yet delivered. The downloader cannot be used
     * afterwards.
     */
    public void close() {
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }
}
