/*
 * Builds the settings screen in code rather than from XML: a checkbox for adding a timestamp to
 * shared file names, a list for image quality, and an entry that opens AboutActivity. The activity
 * only hosts SettingsFragment, whose preferences store their values in the default shared
 * preferences under keys taken from string resources.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * The preferences that ShareHelper and NodeImageHelper read, and the legal entry that opens
 * AboutActivity.
 */
public class SettingsActivity extends PreferenceActivity {

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Context context = getActivity();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

            CheckBoxPreference timestamp = new CheckBoxPreference(context);
            // Readers look this value up under the same string resource, so the key and its
            // readers must stay in step.
            timestamp.setKey(getString(R.string.pref_timestamp_key));
            timestamp.setTitle(R.string.pref_timestamp_title);
            timestamp.setDefaultValue(false);
            screen.addPreference(timestamp);

            // Values are multipliers of 512 px, stored as strings (NodeImageHelper parses them).
            ListPreference imageQuality = new ListPreference(context);
            imageQuality.setKey(getString(R.string.pref_image_quality_key));
            imageQuality.setTitle(R.string.pref_image_quality_title);
            imageQuality.setDialogTitle(R.string.pref_image_quality_title);
            imageQuality.setEntries(R.array.pref_image_quality_entries);
            imageQuality.setEntryValues(R.array.pref_image_quality_values);
            // "1" gives NodeImageHelper a 512 px limit; "2" gives 1024.
            imageQuality.setDefaultValue("1");
            screen.addPreference(imageQuality);

            Preference legal = new Preference(context);
            legal.setTitle(R.string.pref_legal_title);
            // A preference with an Intent starts it when tapped, so no click listener is needed.
            legal.setIntent(new Intent(context, AboutActivity.class));
            screen.addPreference(legal);

            setPreferenceScreen(screen);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; adding it again would
        // create a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
