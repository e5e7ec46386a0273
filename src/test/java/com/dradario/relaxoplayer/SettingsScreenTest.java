/*
 * Robolectric tests that open the settings screen the way the player's settings button does, then
 * check its preference entries and what changing them stores. openSettings launches a fresh
 * player, takes the intent that showSettings started and builds that settings activity. So each
 * call sees whatever the default shared preferences hold at that moment.
 */
package com.dradario.relaxoplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the player opens it, and what its preferences change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** Starts the player, opens settings as its settings button does, starts the activity it asked for. */
    static SettingsActivity.SettingsFragment openSettings() throws Exception {
        // showSettings only records the started intent under Robolectric, so it is fetched from
        // the shadow and launched by hand.
        Activity player = AppStarter.launch().get();
        ((PlayerActivity) player).showSettings();
        Intent next = shadowOf(player).getNextStartedActivity();
        assertNotNull("the settings button starts an activity", next);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The preference fragment sits in the R.id.settings container of the settings activity.
        return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * The app's default shared preferences, the same store the settings fragment and Prefs read
     * and write.
     */
    private static SharedPreferences store() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() throws Exception {
        SettingsActivity.SettingsFragment fragment = openSettings();
        assertNotNull(fragment);
        assertNotNull(fragment.findPreference("last_playlist"));
        ListPreference fileAccess = fragment.findPreference("fileAccess");
        // Among fileAccess's stored values must be "mediastore".
        assertTrue(java.util.Arrays.asList(fileAccess.getEntryValues()).contains("mediastore"));
        ListPreference languages = fragment.findPreference("languageAudio");
        assertTrue("device languages follow the two fixed entries", languages.getEntryValues().length > 2);
    }

    @Test
    public void presetSetsItsGroupOfSwitches() throws Exception {
        SettingsActivity.SettingsFragment fragment = openSettings();
        ListPreference preset = fragment.findPreference("adblockerPreset");
        SwitchPreferenceCompat stream = fragment.findPreference("streamSwitchToggle");
        SwitchPreferenceCompat spiral = fragment.findPreference("spiralBlurToggle");
        SwitchPreferenceCompat matching = fragment.findPreference("logoMatching");

        // callChangeListener runs the preset's listener as a user choice would; true means the
        // value is accepted. Preset "1" hides, unchecks and stores false for the stream switch,
        // disables the spiral switch and keeps logo matching enabled.
        assertTrue(preset.callChangeListener("1"));
        assertFalse(stream.isVisible());
        assertFalse(stream.isChecked());
        assertFalse(store().getBoolean("streamSwitchToggle", true));
        assertFalse(spiral.isEnabled());
        assertTrue(matching.isEnabled());

        // Preset "6" shows the stream switch again, checked, and stores true.
        assertTrue(preset.callChangeListener("6"));
        assertTrue(stream.isVisible());
        assertTrue(stream.isChecked());
        assertTrue(store().getBoolean("streamSwitchToggle", false));
    }

    @Test
    public void newPlaylistLocationIsTheOneTheNextLoadReads() throws Exception {
        // An old location marked as already loaded, so the test can see the change reset that
        // mark.
        store().edit().putString("last_playlist", "http://127.0.0.1:1/old.m3u").putBoolean("playlist_loaded", true).commit();
        SettingsActivity.SettingsFragment fragment = openSettings();
        EditTextPreference playlist = fragment.findPreference("last_playlist");
        String location = "http://127.0.0.1:1/new.m3u";
        // what the preference's edit dialog does on OK
        if (playlist.callChangeListener(location)) {
            playlist.setText(location);
        }
        // A new Prefs reads the store afresh: it must carry the new location with playlistLoaded
        // false.
        Prefs next = new Prefs(RuntimeEnvironment.getApplication());
        assertEquals(location, next.lastPlaylist);
        assertFalse("a changed location is loaded again", next.playlistLoaded);
    }

    @Test
    public void apiServerSettingShowsOnlyAfterTheHiddenTaps() throws Exception {
        // The setting stays hidden until easterEgg is stored, and the second openSettings builds a
        // new screen that reads the flag.
        assertFalse(openSettings().findPreference("api_server_ip").isVisible());
        // what the account screen's seventh hidden tap stores (TouchListener mode 0)
        store().edit().putBoolean("easterEgg", true).commit();
        assertTrue(openSettings().findPreference("api_server_ip").isVisible());
    }
}
