// Stand-in for com.daasuu.epf.filter.GlLookUpTableFilter (ExoPlayerFilter, media3 fork; no registry serves it):
// the filter's parameters only, under the field names FilterType sets.
package com.daasuu.epf.filter;

import android.graphics.Bitmap;

public class GlLookUpTableFilter extends GlFilter {
    public final Bitmap bitmap;

    public GlLookUpTableFilter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
