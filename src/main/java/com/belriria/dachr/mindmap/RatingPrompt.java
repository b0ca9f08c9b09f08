/*
 * Decides when to open the rating screen from usage counts kept in the default shared preferences.
 * countAppOpen counts a new session only when more than 20 minutes have passed since the last
 * counted one. showRatingIfDue opens RateActivity once at least 8 sessions exist and the app has
 * run for two minutes, then sets a flag that makes every later call return false.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RatingPrompt {


    /**
     * Stores the number of times the app has been opened. If the app was opened more than 20 minutes
     * from the last time we will say that it is a new usage session.
     *
     */
    static void countAppOpen(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int launchCount = prefs.getInt("appUsedCount", 0);
        Date nowDate = new Date();
        String lastOpenedString = prefs.getString("keyLastOpened", "none");
        Date lastOpenedDate = nowDate;
        try {
            lastOpenedDate = DateFormats.parse(lastOpenedString);
            long seconds = DateFormats.getTimeDifference(lastOpenedDate, nowDate, TimeUnit.SECONDS);
            // The stored time is rewritten only when a session is counted, so the gap is measured
            // from the last counted session. Opens at 0, 10 and 25 minutes therefore count twice,
            // at 0 and at 25.
            if(seconds > 1200) {
                saveLaunch(prefs, launchCount, nowDate);
            }
        } catch(ParseException pe) {
            // A stored value that cannot be parsed also counts as a new session and is replaced
            // with the current time.
            saveLaunch(prefs, launchCount, nowDate);
        }
    }

    private static void saveLaunch(SharedPreferences prefs, int launchCount, Date nowDate) {
       SharedPreferences.Editor editor = prefs.edit();
        // Pre-increment, so the saved value is the old count plus one.
        editor.putInt("appUsedCount", ++launchCount);
        editor.putString("keyLastOpened", DateFormats.format(nowDate));
        editor.apply();
    }

    static boolean showRatingIfDue(long uptimeNano, Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int launchCount = prefs.getInt("appUsedCount", 0);
        if(prefs.getBoolean("ratingSubmitted", false)) return false;
        long uptimeSeconds = TimeUnit.SECONDS.convert(uptimeNano, TimeUnit.NANOSECONDS);
        // The conversion truncates, so 119.9 seconds of uptime still returns false.
        if (uptimeSeconds < 120L) {
            return false;
        }
        if (launchCount >= 8) {
            // The flag is set before the screen opens, so the prompt appears at most once whatever
            // the user does there.
            markRatingSubmitted(activity);
            activity.startActivity(new Intent(activity, RateActivity.class));
            return true;
        }

        return false;
    }

    private static void markRatingSubmitted(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ratingSubmitted", true);
        editor.apply();
    }

}
