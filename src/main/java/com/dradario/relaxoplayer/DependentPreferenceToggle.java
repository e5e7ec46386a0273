/*
 * Enables or disables a group of settings entries whenever a controlling Boolean preference
 * changes. Each entry is enabled only when the new value is true and its own flag allows it. Null
 * entries are skipped, and the change is always accepted.
 */
package com.dradario.relaxoplayer;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.io.Serializable;

public final class DependentPreferenceToggle
implements Preference.OnPreferenceChangeListener {
    public final Preference primaryPref;
    public final Boolean primaryEnabled;
    public final Preference firstDependent;
    public final Preference secondDependent;
    public final Boolean secondEnabled;
    public final EditTextPreference textPref;
    /**
     * Lets the text entry stay usable even when primaryEnabled is false.
     */
    public final boolean textAllowed;

    public DependentPreferenceToggle(Preference primaryPref, Boolean primaryEnabled, Preference firstDependent, Preference secondDependent, Boolean secondEnabled, EditTextPreference textPref, boolean textAllowed) {
        this.primaryPref = primaryPref;
        this.primaryEnabled = primaryEnabled;
        this.firstDependent = firstDependent;
        this.secondDependent = secondDependent;
        this.secondEnabled = secondEnabled;
        this.textPref = textPref;
        this.textAllowed = textAllowed;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Preference textPreference = this.textPref;
        // The new value is unboxed as a Boolean, so a null value, or a null primaryEnabled or
        // secondEnabled, throws NullPointerException.
        Boolean enabled = (Boolean) newValue;
        if (this.primaryPref != null) {
            this.primaryPref.setEnabled(enabled && this.primaryEnabled);
        }
        if (this.firstDependent != null) {
            this.firstDependent.setEnabled(enabled && this.primaryEnabled);
        }
        if (this.firstDependent != null) {
            this.firstDependent.setEnabled(enabled && this.primaryEnabled);
        }
        if (this.secondDependent != null) {
            this.secondDependent.setEnabled(enabled && this.secondEnabled);
        }
        if (textPreference != null) {
            // The text entry needs either flag: with enabled=true, primaryEnabled=false and
            // textAllowed=true it is enabled, but with enabled=false it is disabled whatever the
            // flags say.
            textPreference.setEnabled(enabled && (this.primaryEnabled || this.textAllowed));
        }
        // Returning true lets the preference store the new value.
        return true;
    }
}
