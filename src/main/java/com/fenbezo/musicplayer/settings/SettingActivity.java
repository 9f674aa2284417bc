/*
 * Shows the settings screen from an XML preference resource and keeps each list preference's
 * summary showing its chosen entry. Summaries are set once in onCreate and then refreshed by
 * onSharedPreferenceChanged. That listener is registered only between onResume and onPause, so
 * changes made while this screen is hidden are not reported here. A language change also makes
 * MainScreen reapply the language and recreate itself before this activity recreates. The same
 * resume and pause pair toggles the shared PlayerState.appVisible flag.
 */
package com.fenbezo.musicplayer.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.util.PlayerState;

public class SettingActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        String[] themeValues;
        int[] gridColors;
        Preference p;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be loaded before the findPreference calls below, otherwise those
        // lookups return null and the instanceof checks skip setting the summaries.
        addPreferencesFromResource(R.xml.settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        ActivityTracker.trackActivity(this);

        themeValues=getResources().getStringArray(R.array.changeThemeValues);
        gridColors=getResources().getIntArray(R.array.grid_color_array);

        // getEntry gives the human-readable label of the stored value rather than the value
        // itself, so the summary reads like the list item the user picked.
        p=findPreference("prefSelectLanguage");
        if(p instanceof ListPreference){
            ListPreference listPreference=(ListPreference)p;
            p.setSummary(listPreference.getEntry());
        }


        p=findPreference("prefSelectDJtime");
        if(p instanceof ListPreference){
            ListPreference listPreference=(ListPreference)p;
            p.setSummary(listPreference.getEntry());
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerState.appVisible=true;

        // Listen for preference changes while visible
        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlayerState.appVisible=false;

        // Stop listening for preference changes
        getPreferenceScreen()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // findPreference returns null for a key not on this screen; instanceof is false for null,
        // so such keys leave every summary untouched.
        Preference p = findPreference(key);

        if(key.equalsIgnoreCase("prefSelectLanguage")){
            if (p instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) p;
                p.setSummary(listPreference.getEntry());
                }

                // Order matters: MainScreen reapplies the language and recreates first, then this
                // screen recreates so its own labels also use the new language;
                // MainScreen.instance must be non-null here.
                MainScreen.instance.applyLanguage();
                MainScreen.instance.recreateActivity();
                recreate();

        } else if (key.equalsIgnoreCase("prefSelectDJtime")) {
            if (p instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) p;
                p.setSummary(listPreference.getEntry());
                }

        }

        if(key.equalsIgnoreCase("prefSelectTheme")){

            if(p instanceof ListPreference){
                ListPreference listPreference=(ListPreference)p;
                p.setSummary(listPreference.getEntry());
            }

        }
        // The stored int is used as an index into themeValues, with 10 when nothing is stored;
        // e.g. a stored 2 shows the third label of changeThemeValues.
        if(key.equalsIgnoreCase("themekey")){
            if(p instanceof Preference){
                p.setSummary(themeValues[sharedPreferences.getInt("themekey",10)]);
            }

        }
    }
}
