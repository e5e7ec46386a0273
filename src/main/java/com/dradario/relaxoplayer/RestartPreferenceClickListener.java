package com.dradario.relaxoplayer;

import android.content.Intent;

import androidx.preference.Preference;

import timber.log.Timber;

/**
 * Both actions restart the app into PlayerActivity the same way.
 */
public final class RestartPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment fragment;
    public final int action;

    public RestartPreferenceClickListener(SettingsActivity.SettingsFragment settingsFragment, int i) {
        this.action = i;
        this.fragment = settingsFragment;
    }

    @Override
    public final void e(Preference preference) {
        switch (this.action) {
            case 0:
                SettingsActivity.SettingsFragment fragment2 = this.fragment;
                int i = SettingsActivity.SettingsFragment.DEFAULT_VALUE;
                Timber.d("restarting baby");
                Intent intent = new Intent(preference.b_2, PlayerActivity.class);
                intent.addFlags(335577088); // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK
                // The preference's context must be a SettingsActivity, otherwise this cast throws
                // ClassCastException.
                SettingsActivity settingsActivity = (SettingsActivity) preference.b_2;
                settingsActivity.finish();
                fragment2.e().finishAffinity();
                Timber.d("after goodbye message, trying to restart");
                // With NEW_TASK and CLEAR_TASK, PlayerActivity starts as the root of a fresh task
                // after the current activities are finished.
                preference.b_2.startActivity(intent);
                return;
            default:
                SettingsActivity.SettingsFragment fragment1 = this.fragment;
                int value = SettingsActivity.SettingsFragment.DEFAULT_VALUE;
                Timber.d("restarting baby");
                Intent intent1 = new Intent(preference.b_2, PlayerActivity.class);
                intent1.addFlags(335577088); // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK
                SettingsActivity settingsActivity1 = (SettingsActivity) preference.b_2;
                settingsActivity1.finish();
                fragment1.e().finishAffinity();
                Timber.d("after goodbye message, trying to restart");
                preference.b_2.startActivity(intent1);
                return;
        }
    }
}
