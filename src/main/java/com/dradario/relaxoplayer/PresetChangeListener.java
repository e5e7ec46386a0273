/*
 * Applies a chosen preset to seven switch preferences when a preset preference changes. It logs
 * the new value, then passes its string form and the switches to
 * SettingsFragment.applyAdblockerPreset. The change is always accepted.
 */
package com.dradario.relaxoplayer;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.io.Serializable;

import timber.log.Timber;

public final class PresetChangeListener
implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.SettingsFragment fragment;
    /**
     * The seven switches are passed on in constructor order, so callers must supply them in the
     * order applyAdblockerPreset expects.
     */
    public final SwitchPreferenceCompat switchOne;
    public final SwitchPreferenceCompat switchTwo;
    public final SwitchPreferenceCompat switchThree;
    public final SwitchPreferenceCompat switchFour;
    public final SwitchPreferenceCompat switchFive;
    public final SwitchPreferenceCompat switchSix;
    public final SwitchPreferenceCompat switchSeven;

    public PresetChangeListener(SettingsActivity.SettingsFragment fragment, SwitchPreferenceCompat switchOne, SwitchPreferenceCompat switchTwo, SwitchPreferenceCompat switchThree, SwitchPreferenceCompat switchFour, SwitchPreferenceCompat switchFive, SwitchPreferenceCompat switchSix, SwitchPreferenceCompat switchSeven, SwitchPreferenceCompat unusedSwitch) {
        this.fragment = fragment;
        this.switchOne = switchOne;
        this.switchTwo = switchTwo;
        this.switchThree = switchThree;
        this.switchFour = switchFour;
        this.switchFive = switchFive;
        this.switchSix = switchSix;
        this.switchSeven = switchSeven;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object level) {
        Timber.d("changing preset baby " + level);
        // applyAdblockerPreset is called statically with the switches held here. level.toString()
        // throws NullPointerException if the new value is null.
        SettingsActivity.SettingsFragment.applyAdblockerPreset(level.toString(), this.switchOne, this.switchTwo, this.switchThree, this.switchFour, this.switchFive, this.switchSix, this.switchSeven);
        // Returning true lets the preset preference store the new value after the switches have
        // been updated.
        return true;
    }
}
