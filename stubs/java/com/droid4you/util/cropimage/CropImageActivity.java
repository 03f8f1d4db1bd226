// Stand-in for the cropimage library's CropImageActivity (the library is not served): instead
// of letting the user pick the crop area, it crops the centre of the image.
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the JPEG at the extra "image-path" to the aspect ratio aspectX:aspectY (the largest
 * centred area), scales it to outputX pixels wide and writes it back to the same path. Returns
 * RESULT_OK with an Intent whose action is the path, or RESULT_CANCELED if the image cannot be
 * read or written. It has no layout: the work is done in onCreate.
 */
public class CropImageActivity extends Activity {

    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra("image-path");
        int aspectX = intent.getIntExtra("aspectX", 1);
        int aspectY = intent.getIntExtra("aspectY", 1);
        int outputX = intent.getIntExtra("outputX", 0);

        Bitmap source = path != null ? BitmapFactory.decodeFile(path) : null;
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        // The largest aspectX:aspectY area that fits, e.g. 4:3 of a 1000x1000 image is 1000x750.
        int cropWidth = width;
        int cropHeight = width * aspectY / aspectX;
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = height * aspectX / aspectY;
        }
        Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
        Bitmap output = cropped;
        if (outputX > 0) {
            output = Bitmap.createScaledBitmap(cropped, outputX, outputX * aspectY / aspectX, true);
        }

        try {
            FileOutputStream out = new FileOutputStream(path);
            output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.close();
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent(path));
        finish();
    }
}
