/*
 * Builds a square bitmap from the centered square of a source image, masked to a circle with
 * transparent corners. getInstance lazily creates one shared instance, and its rects and canvas
 * are reused by every call, so each call overwrites the state left by the previous one.
 * createCircleThumbnail points the canvas at a new ARGB_8888 bitmap, computes the crop rects,
 * draws an opaque circle and then draws the image with SRC_IN so only pixels inside the circle
 * remain.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class CircleThumbnailMaker {

    private static CircleThumbnailMaker instance;

    private Rect srcRect,
                 dstRect;

    private RectF dstRectF;
    private Canvas canvas;

    private CircleThumbnailMaker() {
        srcRect = new Rect();
        dstRect = new Rect();
        dstRectF = new RectF();
        canvas = new Canvas();
    }

    public static CircleThumbnailMaker getInstance() {
        if(instance == null) {
            instance = new CircleThumbnailMaker();
        }

        return instance;
    }

    //Crops the centered square of the image
    private void computeCropRects(Bitmap image, int destWidth) {
        if (image.getWidth() < image.getHeight()) {
            // Trims equal bands from the longer side; a 100x300 image gives the source rect
            // (0,100,100,200).
            this.srcRect.set(0, (image.getHeight() - image.getWidth()) / 2, image.getWidth(), image.getHeight() - (image.getHeight() - image.getWidth()) / 2);
        } else {
            this.srcRect.set((image.getWidth() - image.getHeight()) / 2, 0, image.getWidth() - (image.getWidth() - image.getHeight()) / 2, image.getHeight());
        }

        this.dstRect.set(0, 0, destWidth, destWidth);
    }

    public Bitmap createCircleThumbnail(Bitmap source, int destWidth) {
        Bitmap result = Bitmap.createBitmap(destWidth, destWidth, Bitmap.Config.ARGB_8888);
        this.canvas.setBitmap(result);
        this.computeCropRects(source, destWidth);

        Paint paint = new Paint();
        this.dstRectF.set(this.dstRect);
        // Integer division happens before the float conversion, so a destWidth of 101 gives a
        // radius of 50.
        float radius = destWidth / 2;

        paint.setAntiAlias(true);
        // Clears the whole bitmap to transparent so the area outside the circle stays empty.
        this.canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xFF424242);
        // A rounded rect whose corner radius is half its side is a circle; its color only matters
        // as an opaque mask.
        this.canvas.drawRoundRect(this.dstRectF, radius, radius, paint);

        //fill the circle with image
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps image pixels only where the circle was drawn, and scales the cropped square
        // to destWidth.
        this.canvas.drawBitmap(source, this.srcRect, this.dstRect, paint);

        return result;
    }

}
