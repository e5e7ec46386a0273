/*
 * Handles taps on player controls. Id 0 opens the shared movement menu, and every other id sends
 * the volume manager actor a MaybeProxyTrigger with 15000 and false.
 */
package com.dradario.relaxoplayer;

import actor.proto.java.Actors;

import android.view.View;

import com.dradario.relaxoplayer.actors.MaybeProxyTrigger;

public final class PlayerClickListener implements View.OnClickListener {
    private final int actionId;

    public PlayerClickListener(final int actionId) {
        this.actionId = actionId;
    }

    @Override
    public final void onClick(final View view) {
        switch (actionId) {
            case 0: {
                PlayerActivity.movementMenu.open();
                break;
            }
            default: {
                Actors.send(PlayerActivity.volumeManagerPid, new MaybeProxyTrigger(15000L, false));
            }
        }
    }
}
