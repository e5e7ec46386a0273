/*
 * Restarts the app into PlayerActivity when a settings preference is clicked; every action value
 * runs the same steps. The preference's context must be the SettingsActivity, since it is cast to
 * one. Returning true marks the click as handled.
 */
package com.dradario.relaxoplayer;

import android.content.Intent;

import androidx.preference.Preference;

import timber.log.Timber;

public final class RestartPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment fragment;
    public final int action;

    public RestartPreferenceClickListener(SettingsActivity.SettingsFragment settingsFragment, int action) {
        this.action = action;
        this.fragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.action) {
            case 0:
                Timber.d("restarting baby");
                Intent intent = new Intent(preference.getContext(), PlayerActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the existing task, so PlayerActivity
                // starts as its new root.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SettingsActivity settingsActivity = (SettingsActivity) preference.getContext();
                // The settings activity and the activities in its affinity are finished before the
                // new start is requested through the preference's context.
                settingsActivity.finish();
                fragment.requireActivity().finishAffinity();
                Timber.d("after goodbye message, trying to restart");
                preference.getContext().startActivity(intent);
                return true;
            default:
                Timber.d("restarting baby");
                Intent intent1 = new Intent(preference.getContext(), PlayerActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SettingsActivity settingsActivity1 = (SettingsActivity) preference.getContext();
                settingsActivity1.finish();
                fragment.requireActivity().finishAffinity();
                Timber.d("after goodbye message, trying to restart");
                preference.getContext().startActivity(intent1);
                return true;
        }
    }
}
