/*
 * Derives colors from three stored colors: base, accent and highlight. Their channels are cached
 * when the colors are set. The scheme blends base toward highlight or toward accent, and it picks
 * black or white text by the base color's brightness.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Color;

public class ColorScheme {

    private int baseColor;
    private int accentColor;
    private int highlightColor;
    private int baseRed;
    private int baseGreen;
    private int baseBlue;
    private int highlightRed;
    private int highlightGreen;
    private int highlightBlue;
    private int accentRed;
    private int accentGreen;
    private int accentBlue;

    ColorScheme(int baseCol, int accentCol, int highlightCol) {
        setColors(baseCol, accentCol, highlightCol);
    }

    /**
     * Integer luma with weights 299/587/114 per thousand; for example, base (200, 100, 50) gives
     * (59800 + 58700 + 5700) / 1000 = 124.
     */
    private int getLuminance()
    {
        return (299 * baseRed + 587 * baseGreen +
                114 * baseBlue) / 1000;
    }

    public int getBaseRgb()
    {
        return Color.rgb(baseRed, baseGreen, baseBlue);
    }

    /**
     * Intensity is clamped to [-1, 1]. Positive values mix toward highlight and negative values
     * toward accent. For example, with base red 200 and highlight red 100, intensity 0.5 gives 100
     * + 50 = 150, and 0 returns the base color.
     */
    int blendColor(float intensity)
    {
        intensity = Math.max(-1, Math.min(intensity, 1));
        return Color.rgb((int)(baseRed * (1-Math.abs(intensity)) + highlightRed*Math.max(intensity, 0)+ accentRed * Math.abs(Math.min(intensity, 0))),
                (int)(baseGreen * (1-Math.abs(intensity)) + highlightGreen*Math.max(intensity, 0)+ accentGreen*Math.abs(Math.min(intensity, 0))),
                (int)(baseBlue * (1-Math.abs(intensity))+ highlightBlue*Math.max(intensity, 0)+ accentBlue*Math.abs(Math.min(intensity, 0))));
    }

    public void setColors(int baseColor, int accentColor, int highlightColor)
    {
        this.baseColor = baseColor;
        this.accentColor = accentColor;
        this.highlightColor = highlightColor;
        baseRed = Color.red(baseColor);
        baseGreen = Color.green(baseColor);
        baseBlue = Color.blue(baseColor);

        highlightRed = Color.red(highlightColor);
        highlightGreen = Color.green(highlightColor);
        highlightBlue = Color.blue(highlightColor);

        accentRed = Color.red(accentColor);
        accentGreen = Color.green(accentColor);
        accentBlue = Color.blue(accentColor);
    }

    /**
     * Luminance above 123 gives black text, so the example base with luma 124 gets black and 123
     * gets white.
     */
    public int getTextColor()
    {
        return getLuminance() > 123 ? Color.BLACK : Color.WHITE;
    }

    public int getBaseColor() {
        return baseColor;
    }

    public int getAccentColor() {
        return accentColor;
    }
}
