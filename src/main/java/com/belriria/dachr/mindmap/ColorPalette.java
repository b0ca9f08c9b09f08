/*
 * Builds a fixed table of color schemes from app color resources and hands them out by index. Each
 * entry resolves three resources, base, dark and light, through ContextCompat into color ints and
 * wraps them in a ColorScheme in that argument order. All colors are resolved once, in the
 * constructor, so a palette keeps the values it got from the Context it was built with.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ColorPalette {
    /**
     * Holds 36 schemes, indices 0 through 35: the 18 named color families first, then their 18
     * dark variants.
     */
    private ColorScheme[] colorSets;
    /**
     * Turns a color resource id into its color int for the given Context, going through
     * ContextCompat so the lookup works across platform versions.
     */
    private static int colorOf(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
    /**
     * Resolves the three ids in the order base, dark, light and passes them to ColorScheme by
     * position, so swapping arguments here swaps the shades.
     */
    private static ColorScheme createColorSet(Context context, int base, int dark, int light) {
        return new ColorScheme(colorOf(context, base), colorOf(context, dark),
                colorOf(context, light));
    }
    /**
     * Needs a Context that can resolve resources; all 108 lookups run here during construction.
     */
    public ColorPalette(Context context) {
        // Position in this array is the index contract for getColorSet: inserting or reordering
        // entries shifts every later index, so stored indices would point at different colors.
        // Index 0 is the blue family, 17 brown, 18 the first dark variant and 35 dark grey.
        colorSets = new ColorScheme[] {
                createColorSet(context, R.color.colorBlueBase, R.color.colorBlueDark, R.color.colorBlueLight),
                createColorSet(context, R.color.colorYellowBase, R.color.colorYellowDark, R.color.colorYellowLight),
                createColorSet(context, R.color.colorGreyBase, R.color.colorGreyDark, R.color.colorGreyLight),
                createColorSet(context, R.color.colorRedBase, R.color.colorRedDark, R.color.colorRedLight),
                createColorSet(context, R.color.colorPurpleBase, R.color.colorPurpleDark, R.color.colorPurpleLight),
                createColorSet(context, R.color.colorGreenBase, R.color.colorGreenDark, R.color.colorGreenLight),
                createColorSet(context, R.color.colorOrangeBase, R.color.colorOrangeDark, R.color.colorOrangeLight),
                createColorSet(context, R.color.colorPinkBase, R.color.colorPinkDark, R.color.colorPinkLight),
                createColorSet(context, R.color.colorDeepPurpleBase, R.color.colorDeepPurpleDark, R.color.colorDeepPurpleLight),
                createColorSet(context, R.color.colorIndigoBase, R.color.colorIndigoDark, R.color.colorIndigoLight),
                createColorSet(context, R.color.colorLightBlueBase, R.color.colorLightBlueDark, R.color.colorLightBlueLight),
                createColorSet(context, R.color.colorCyanBase, R.color.colorCyanDark, R.color.colorCyanLight),
                createColorSet(context, R.color.colorTealBase, R.color.colorTealDark, R.color.colorTealLight),
                createColorSet(context, R.color.colorLightGreenBase, R.color.colorLightGreenDark, R.color.colorLightGreenLight),
                createColorSet(context, R.color.colorLimeBase, R.color.colorLimeDark, R.color.colorLimeLight),
                createColorSet(context, R.color.colorAmberBase, R.color.colorAmberDark, R.color.colorAmberLight),
                createColorSet(context, R.color.colorDeepOrangeBase, R.color.colorDeepOrangeDark, R.color.colorDeepOrangeLight),
                createColorSet(context, R.color.colorBrownBase, R.color.colorBrownDark, R.color.colorBrownLight),

                createColorSet(context, R.color.colorDarkRedBase, R.color.colorDarkRedDark, R.color.colorDarkRedLight),
                createColorSet(context, R.color.colorDarkPinkBase, R.color.colorDarkPinkDark, R.color.colorDarkPinkLight),
                createColorSet(context, R.color.colorDarkPurpleBase, R.color.colorDarkPurpleDark, R.color.colorDarkPurpleLight),
                createColorSet(context, R.color.colorDarkDeepPurpleBase, R.color.colorDarkDeepPurpleDark, R.color.colorDarkDeepPurpleLight),
                createColorSet(context, R.color.colorDarkIndigoBase, R.color.colorDarkIndigoDark, R.color.colorDarkIndigoLight),
                createColorSet(context, R.color.colorDarkBlueBase, R.color.colorDarkBlueDark, R.color.colorDarkBlueLight),
                createColorSet(context, R.color.colorDarkLightBlueBase, R.color.colorDarkLightBlueDark, R.color.colorDarkLightBlueLight),
                createColorSet(context, R.color.colorDarkCyanBase, R.color.colorDarkCyanDark, R.color.colorDarkCyanLight),
                createColorSet(context, R.color.colorDarkTealBase, R.color.colorDarkTealDark, R.color.colorDarkTealLight),
                createColorSet(context, R.color.colorDarkGreenBase, R.color.colorDarkGreenDark, R.color.colorDarkGreenLight),
                createColorSet(context, R.color.colorDarkLightGreenBase, R.color.colorDarkLightGreenDark, R.color.colorDarkLightGreenLight),
                createColorSet(context, R.color.colorDarkLimeBase, R.color.colorDarkLimeDark, R.color.colorDarkLimeLight),
                createColorSet(context, R.color.colorDarkYellowBase, R.color.colorDarkYellowDark, R.color.colorDarkYellowLight),
                createColorSet(context, R.color.colorDarkAmberBase, R.color.colorDarkAmberDark, R.color.colorDarkAmberLight),
                createColorSet(context, R.color.colorDarkOrangeBase, R.color.colorDarkOrangeDark, R.color.colorDarkOrangeLight),
                createColorSet(context, R.color.colorDarkDeepOrangeBase, R.color.colorDarkDeepOrangeDark, R.color.colorDarkDeepOrangeLight),
                createColorSet(context, R.color.colorDarkBrownBase, R.color.colorDarkBrownDark, R.color.colorDarkBrownLight),
                createColorSet(context, R.color.colorDarkGreyBase, R.color.colorDarkGreyDark, R.color.colorDarkGreyLight)
        };
    }

    /**
     * Returns the scheme stored at that position, the same instance on every call. Any index
     * outside 0 to 35, negative ones included, throws ArrayIndexOutOfBoundsException, so callers
     * that derive an index from other data must keep it in that range.
     */
    public ColorScheme getColorSet(int index) {
        return colorSets[index];
    }
}
