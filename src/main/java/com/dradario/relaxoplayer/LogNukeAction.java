/*
 * A Kotlin no-argument callback that writes a debug log message about nuked logos and returns
 * null. Type 0 logs fixed text. Any other type adds the current resource name and the player
 * view's horizontal scale.
 */
package com.dradario.relaxoplayer;

import actor.proto.a_2;

import kotlin.jvm.functions.Function0;

import timber.log.Timber;

public final class LogNukeAction
implements Function0 {
    public final int type;

    public LogNukeAction(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0: {
                Timber.d("nuked logos for currResourceName");
                return null;
            }
            default: {
                // Reads the static PlayerActivity.playerView, which must be non-null here, or
                // getScaleX throws.
                Timber.d(a_2.s("nuked logos for currResourceName: ").append(PlayerActivity.currResourceName)
                        .append(" @ scaleX ").append(PlayerActivity.playerView.getScaleX()).toString());
                return null;
            }
        }
    }
}
