// Stand-in for com.daasuu.epf.filter.GlWatermarkFilter (ExoPlayerFilter, media3 fork; no registry serves it):
// the filter's parameters only, under the field names FilterType sets.
package com.daasuu.epf.filter;

import android.graphics.Bitmap;

public class GlWatermarkFilter extends GlFilter {
    public final Bitmap bitmap;

    public GlWatermarkFilter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
