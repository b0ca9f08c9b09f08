/*
 * Reads and writes two integer settings, the default sort order and the default layout, in the
 * app's default SharedPreferences. Both setters go through putPreference, and each getter returns
 * a fixed default when nothing has been stored yet.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MapPreferences {

    public static int getDefaultSortOrder(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Returns 2 until a sort order has been saved.
        return preferences.getInt("defaultSortOrder", 2);
    }

    public static void setDefaultSortOrder(int defaultSortOrder, Activity activity) {
        putPreference(activity, "defaultSortOrder", defaultSortOrder);
    }

    private static void putPreference(Activity activity, String name, int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after already sees the new value.
        editor.apply();
    }

    public static int getDefaultLayout(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getInt("defaultLayout", 0);
    }

    public static void setDefaultLayout(int mode, Activity activity) {
        putPreference(activity, "defaultLayout", mode);
    }
}
