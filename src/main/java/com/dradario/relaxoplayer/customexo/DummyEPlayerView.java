/*
 * An EPlayerView whose overrides only log or do nothing, so attaching a player, frame rate, scale
 * type, video size changes and GL filters have no effect on this view.
 */
package com.dradario.relaxoplayer.customexo;

import android.content.Context;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.daasuu.epf.EPlayerView;
import com.daasuu.epf.filter.GlFilter;
import com.daasuu.epf.playerviewscale.PlayerViewScaleType;

import timber.log.Timber;

public class DummyEPlayerView extends EPlayerView {
    public DummyEPlayerView(Context context) {
        super(context);
    }

    @Override
    public final void a(ExoPlayer player) {
        Timber.d("setExoPlayer");
    }

    @Override
    public void setFrameRate(final float frameRate) {
        Timber.d("setFrameRate");

    }

    @Override
    public void setPlayerViewScaleType(PlayerViewScaleType playerViewScaleType) {
        Timber.d("setPlayerViewScaleType");
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Timber.d("setPlayerViewScaleType");
    }

    /**
     * The filter is ignored and nothing is logged.
     */
    @Override
    public void setGlFilter(final GlFilter glFilter) {

    }
}
