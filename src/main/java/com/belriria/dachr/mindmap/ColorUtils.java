/*
 * Colour helpers: shifting a colour in HSV, picking a palette's dominant colour, and choosing
 * black or white text for a fill.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Color;
import android.support.v7.graphics.Palette;

public class ColorUtils {
    public static int lighten(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb(Math.round(Color.red(color)), Math.round(Color.green(color)), Math.round(Color.blue(color))), hsv);
        // Despite the method name, saturation rises by 0.2 and value falls by 0.2, each clamped to
        // its 0 to 1 range.
        hsv[1] = Math.min(hsv[1] + 0.2f, 1.f);
        hsv[2] = Math.max(hsv[2] + -0.2f, 0.f);
        return Color.HSVToColor(hsv);
    }

    public static int dominantColor(Palette palette) {
        Palette.Swatch maxSwatch = palette.getDominantSwatch();
        if(maxSwatch != null)
            return lighten(maxSwatch.getRgb());
        else
            return Color.WHITE;
    }

    public static int contrastingTextColor(int color) {
        // White gives 255, so black text; pure red gives 299 * 255 / 1000 = 76, so white text.
        return luminance(color) > 123 ? Color.BLACK : Color.WHITE;
    }

    private static int luminance(int color) {
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color))/1000;
    }
}
