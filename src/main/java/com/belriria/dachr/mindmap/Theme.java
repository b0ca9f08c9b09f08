/*
 * Base for the paints used to draw the map: the constructor lets the subclass color three shared
 * Paint objects, then fixes their stroke, fill and text settings, and loads a placeholder bitmap
 * and the app-wide color palette.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

public abstract class Theme {
    public Paint fillPaint = new Paint();
    public Paint strokePaint = new Paint();
    public Paint textPaint = new Paint();
    private Bitmap placeholder;
    private ColorPalette palette;

    private static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
    public Bitmap getPlaceholder() {
        return placeholder;
    }
    public Theme(Context context) {
        // applyColors runs inside the base constructor, before any subclass fields are set, so
        // overrides must work only from their parameters, as DefaultTheme does.
        applyColors(context, fillPaint, strokePaint, textPaint);
        fillPaint.setStrokeWidth(5);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setAntiAlias(true);
        // This later call replaces STROKE, so the fill paint ends up with a filled style and width
        // 5.
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(70);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        // Centred alignment means the x passed to drawText is the middle of the text.
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint.setStrokeWidth(10);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        placeholder = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.no_image_drawable);
        palette = MapApplication.getPalette(context);
    }
    public abstract void applyColors(Context context, Paint fillPaint,
                                     Paint strokePaint, Paint textPaint);

    public ColorPalette getPalette() {
        return palette;
    }

    static class DefaultTheme extends Theme {
        DefaultTheme(Context context) {
            super(context);
        }

        @Override
        public void applyColors(Context context, Paint fillPaint, Paint strokePaint, Paint textPaint) {
            fillPaint.setColor(getColor(context, R.color.colorPrimaryLink));
            textPaint.setColor(getColor(context, R.color.colorTextDark));
            strokePaint.setColor(getColor(context, R.color.colorPrimaryOrbit));
        }
    }
}
