/*
 * Handles the confirm button of the scope question dialog. It records that the question should not
 * be asked again, both in memory and in SharedPreferences. It then may apply the saved scope
 * setting and start playing the current media.
 */
package com.dradario.relaxoplayer;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class ScopeDialogConfirmListener
implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;
    public final boolean applyScope;
    public final boolean startPlayback;

    public ScopeDialogConfirmListener(PlayerActivity activity, boolean applyScope, boolean startPlayback) {
        this.activity = activity;
        this.applyScope = applyScope;
        this.startPlayback = startPlayback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Prefs prefs = this.activity.prefs;
        prefs.askScope = false;
        SharedPreferences.Editor editor = prefs.sharedPreferences.edit();
        editor.putBoolean("askScope", false);
        // apply() writes to storage asynchronously, so setting prefs.askScope in memory as well
        // makes the change take effect at once.
        editor.apply();
        if (this.applyScope) {
            this.activity.applyScope(this.activity.prefs.scopeSetting);
        }
        // findCurrentMedia is called only when startPlayback is true. Its result is stored in
        // currentMedia before the null check, so currentMedia is overwritten even when nothing is
        // found and playback is skipped.
        if (this.startPlayback && (this.activity.currentMedia = this.activity.findCurrentMedia()) != null) {
            this.activity.playCurrentMedia();
        }
    }
}
