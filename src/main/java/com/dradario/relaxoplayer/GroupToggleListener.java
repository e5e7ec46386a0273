/*
 * Turns three switch preferences on or off together to match a controlling Boolean preference.
 * Both type branches behave the same way. A false value disables all three, a true value enables
 * all three, and the change is always accepted.
 */
package com.dradario.relaxoplayer;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.io.Serializable;

public final class GroupToggleListener
implements Preference.OnPreferenceChangeListener {
    public final int type;
    /**
     * None of the three switches is null-checked, so all three must be supplied at construction.
     */
    public final SwitchPreferenceCompat first;
    public final SwitchPreferenceCompat second;
    public final SwitchPreferenceCompat third;

    public GroupToggleListener(SwitchPreferenceCompat first, SwitchPreferenceCompat second, SwitchPreferenceCompat third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object enabled) {
        switch (this.type) {
            case 0: {
                Preference first = this.first;
                Preference second = this.second;
                Preference third = this.third;
                // The new value is unboxed as a Boolean, so a null value throws
                // NullPointerException before any switch is touched.
                if (!(Boolean) enabled) {
                    first.setEnabled(false);
                    second.setEnabled(false);
                    third.setEnabled(false);
                } else {
                    first.setEnabled(true);
                    second.setEnabled(true);
                    third.setEnabled(true);
                }
                // Returning true lets the controlling preference save its new value.
                return true;
            }
            // Same handling as type 0, so the type code does not change the result.
            default: {
                Preference first = this.first;
                Preference second = this.second;
                Preference third = this.third;
                if (!(Boolean) enabled) {
                    first.setEnabled(false);
                    second.setEnabled(false);
                    third.setEnabled(false);
                } else {
                    first.setEnabled(true);
                    second.setEnabled(true);
                    third.setEnabled(true);
                }
                return true;
            }
        }
    }
}
