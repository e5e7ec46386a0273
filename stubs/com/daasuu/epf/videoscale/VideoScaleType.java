// Stand-in for com.daasuu.epf.videoscale.VideoScaleType (ExoPlayerFilter, media3 fork), which no
// registry serves: the callback that applies a video scale to a view (SettingsCallbacks implements it).
package com.daasuu.epf.videoscale;

import android.view.View;

public interface VideoScaleType {
    void a(View view);
}
