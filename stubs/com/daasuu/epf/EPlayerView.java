// Stand-in for com.daasuu.epf.EPlayerView (ExoPlayerFilter, media3 fork; no registry serves it).
// The real view is a GLSurfaceView that renders the player's video through a GlFilter; this plain
// view only keeps what it is given and draws nothing.
package com.daasuu.epf;

import android.content.Context;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.daasuu.epf.filter.GlFilter;
import com.daasuu.epf.playerviewscale.PlayerViewScaleType;
import com.daasuu.epf.videoscale.VideoScaleType;

public class EPlayerView extends View implements Player.Listener {
    protected ExoPlayer player;
    protected GlFilter glFilter;
    protected float frameRate;
    protected PlayerViewScaleType playerViewScaleType = PlayerViewScaleType.RESIZE_FIT_WIDTH;
    protected VideoScaleType videoScaleType;

    public EPlayerView(Context context) {
        super(context);
    }

    /** setExoPlayer: follows the player's video size. */
    public void a(ExoPlayer player) {
        if (this.player != null) {
            this.player.removeListener(this);
        }
        this.player = player;
        if (player != null) {
            player.addListener(this);
        }
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public void setPlayerViewScaleType(PlayerViewScaleType playerViewScaleType) {
        this.playerViewScaleType = playerViewScaleType;
        requestLayout();
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
        videoScaleType.a(this);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        requestLayout();
    }

    public void setGlFilter(GlFilter glFilter) {
        this.glFilter = glFilter;
    }
}
