/*
 * Stand-in for simple-crop-image-lib's CropImage (eu.janmuller.android.simplecropimage), which no
 * registry serves. The library lets the user move a crop frame; this one takes the largest centred
 * area of the ratio "aspectX":"aspectY" from the picture at "image-path", writes it to
 * "output-path" and returns RESULT_OK with "output-path" in the result.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
    private static final String TAG = "CropImage";
    private static final String IMAGE_PATH = "image-path";
    private static final String OUTPUT_PATH = "output-path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String outputPath = intent.getStringExtra(OUTPUT_PATH);
        Bitmap source = BitmapFactory.decodeFile(intent.getStringExtra(IMAGE_PATH));
        setResult(RESULT_CANCELED);
        if (source != null && outputPath != null) {
            int aspectX = intent.getIntExtra("aspectX", 0);
            int aspectY = intent.getIntExtra("aspectY", 0);
            int width = source.getWidth();
            int height = source.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX) {
                    width = height * aspectX / aspectY;
                } else {
                    height = width * aspectY / aspectX;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                cropped.compress(outputPath.endsWith(".png") ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK, new Intent().putExtra(OUTPUT_PATH, outputPath));
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + outputPath, e);
            }
        }
        finish();
    }
}
