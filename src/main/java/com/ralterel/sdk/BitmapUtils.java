/*
 * Shrinks a bitmap so its shorter side becomes about 1200 pixels while keeping its aspect ratio.
 * downscale re-encodes the input as PNG, reads the bounds, sizes each side with computeTargetSize,
 * decodes with a power-of-two sample size, then scales exactly if the result is still too big.
 */
package com.ralterel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public abstract class BitmapUtils {
    public static Bitmap downscale(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();
        // The caller's bitmap is recycled here and must not be used afterwards.
        bitmap.recycle();

        // Read only the image bounds first; the image is scaled down to the target size below.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;

        // A 4000x3000 image gives 1600 (1200 / 0.75) and 1200. Images that are already smaller get
        // targets above their own size, so they come back unscaled.
        int newWidth = computeTargetSize(actualWidth, actualHeight, ImageView.ScaleType.CENTER_CROP) ;
        int newHeight = computeTargetSize(actualHeight, actualWidth, ImageView.ScaleType.CENTER_CROP);

        options.inJustDecodeBounds = false;

        // Actually scale the bitmap to newWidth x newHeight size.
        double wr = (double) actualWidth / newWidth;
        double hr = (double) actualHeight / newHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        // Finds the largest power of two not above the smaller ratio. For 4000x3000 both ratios
        // are 2.5, so n = 2 and the decode is 2000x1500.
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        options.inSampleSize = (int) n;
        Bitmap scaledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Check whether the image is still larger than the target size
        if (scaledBitmap != null && (scaledBitmap.getWidth() > newWidth || scaledBitmap.getHeight() > newHeight)) {
            Bitmap temp = scaledBitmap;
            scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, newWidth, newHeight, true);
            temp.recycle();
        }
        return scaledBitmap;
    }

    public static int computeTargetSize(
            int firstSize, int secondSize, ImageView.ScaleType scaleType) {
        int size = 1200;

        if (scaleType == ImageView.ScaleType.FIT_XY) {
            return size;
        }

        double ratio = (double) secondSize / (double) firstSize;

        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            if (size * ratio < size) {
                return (int) (size / ratio);
            }
            return size;
        }

        // Outside CENTER_CROP and FIT_XY the longer side is shrunk instead, so a firstSize of 3000
        // and a secondSize of 4000 give 900.
        if (size * ratio > size) {
            return (int) (size / ratio);
        }

        return size;
    }

}
