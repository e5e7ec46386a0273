// Stand-in for com.daasuu.epf.playerviewscale.PlayerViewScaleType (ExoPlayerFilter, media3 fork;
// no registry serves it): how EPlayerView fits the video into itself.
package com.daasuu.epf.playerviewscale;

public enum PlayerViewScaleType {
    RESIZE_FIT_WIDTH,
    RESIZE_FIT_HEIGHT,
    RESIZE_NONE
}
