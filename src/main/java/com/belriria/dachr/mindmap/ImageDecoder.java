/*
 * Decodes an image from a content Uri at reduced resolution, opening the stream twice. The first
 * pass reads only the dimensions, calculateSampleSize turns them into a power-free sample factor,
 * and the second pass decodes the pixels. When asked, the bitmap is then rotated to match the
 * image's EXIF orientation tag, which replaces and recycles the decoded bitmap.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

public class ImageDecoder {
    /**
     * Starts from the smaller of the two rounded ratios, then raises the factor until the decoded
     * pixel count is at most twice the requested area. For example, 4000x3000 with 1000x1000
     * requested gives ratios 4 and 3, so the factor is 3. That leaves 12,000,000 / 9 ≈ 1.33M
     * pixels, which is under the 2,000,000 cap, so 3 stays.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    private static Bitmap applyOrientation(ExifInterface exif, Bitmap bitmap) {
        // Only the three pure rotations are handled. Any other tag value, including flips and a
        // missing tag, returns the bitmap untouched.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                               ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(bitmap, 270);

            default:
                return bitmap;
        }
    }

    private static Bitmap rotate(Bitmap b, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        // Filtering smooths the resampled pixels, and the matrix swaps width and height for 90 and
        // 270 degrees.
        Bitmap result = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        // The input bitmap is recycled, so a caller must use only the returned one afterwards.
        b.recycle();
        return result;
    }

    private static Bitmap applyExifOrientation(Context context, Bitmap bitmap, Uri imageUri) throws IOException {
        ExifInterface exif;
        // Newer API levels read the EXIF data from a content-resolver stream. Older ones treat the
        // Uri's path as a file path instead.
        if(Build.VERSION.SDK_INT > 23){
            try (InputStream stream = context.getContentResolver().openInputStream(imageUri)) {
                exif = new ExifInterface(stream);
            }

        }else{
            exif = new ExifInterface(imageUri.getPath());

        }

        return applyOrientation(exif, bitmap);
    }

    public static Bitmap decodeSampled(Context context, Uri imageUri, int reqWidth, boolean rotate) throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decodeStream allocates no pixels and only fills outWidth and
        // outHeight, which is why a second stream is opened below.
        options.inJustDecodeBounds = true;
        InputStream inStream = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(inStream, null, options);
        inStream.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqWidth);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        inStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);
        inStream.close();
        // A stream that holds no image fails like one that can't be opened.
        if (bitmap == null) throw new IOException("No image in " + imageUri);

        // Rotation runs on the already-sampled bitmap, so it only handles the reduced pixel count.
        if(rotate)
            bitmap =  applyExifOrientation(context, bitmap, imageUri);

        return bitmap;
    }
}
