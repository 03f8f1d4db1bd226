package hub.mnetalking.com.helpers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Text helpers: reading an asset as a string and formatting distances, percentages and sizes.
 */
public class StringHelper {

    /**
     * Reads the whole asset as UTF-8. Returns null when it cannot be read.
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One decimal below 10 (e.g. 2.5), none from 10 up (e.g. 250).
     */
    public static DecimalFormat getDistanceFormatter(double value) {
        if (value < 10) {
            return new DecimalFormat("#.#");
        }
        return new DecimalFormat("#");
    }

    /**
     * current of max as a whole percentage, e.g. 50 of 100 gives "50%"; "0%" when max <= 0.
     */
    public static String percentage(int current, int max) {
        if (max <= 0) {
            return "0%";
        }
        return (int) ((long) current * 100 / max) + "%";
    }

    /**
     * Takes kilobytes and shows megabytes with one decimal, e.g. 2560 gives "2.5 MB".
     */
    public static String kb2mb(int kilobytes) {
        return new DecimalFormat("0.0").format(kilobytes / 1024.0) + " MB";
    }
}
