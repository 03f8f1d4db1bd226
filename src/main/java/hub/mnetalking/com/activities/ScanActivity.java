package hub.mnetalking.com.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import hub.mnetalking.com.R;
import hub.mnetalking.com.helpers.DataBaseHelper;

import java.io.File;

/**
 * Takes a picture with the camera app, reads the QR code in it and opens DetailsActivity for the
 * place id the code holds. A picture without a readable code, or a code naming no place, shows an
 * error. It finishes in every case.
 */
public class ScanActivity extends BaseActivity {

    private static final int REQUEST_CODE_SCAN = 1;

    private File scanFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        scanFile = new File(dir, "scan.jpg");

        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(scanFile));
            try {
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                showError();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            String id = null;
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(scanFile.getAbsolutePath());
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                bitmap.recycle();
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
                id = new MultiFormatReader().decode(binaryBitmap).getText();
            } catch (Exception e) {
                // No picture, or no readable code in it.
                e.printStackTrace();
            }

            if (id != null && placeExists(id)) {
                Intent details = new Intent(this, DetailsActivity.class);
                details.putExtra("POI_ID", id);
                startActivity(details);
            } else {
                showError();
            }
        }
        finish();
    }

    private boolean placeExists(String id) {
        Cursor c = DataBaseHelper.getInstance(this).getPlace(id);
        boolean exists = c.getCount() > 0;
        c.close();
        return exists;
    }

    private void showError() {
        Toast.makeText(this, getString(R.string.common_error), Toast.LENGTH_SHORT).show();
    }
}
