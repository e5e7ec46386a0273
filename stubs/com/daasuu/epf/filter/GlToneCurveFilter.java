// Stand-in for com.daasuu.epf.filter.GlToneCurveFilter (ExoPlayerFilter, media3 fork; no registry serves it):
// the filter's parameters only, under the field names FilterType sets.
package com.daasuu.epf.filter;

import java.io.InputStream;

public class GlToneCurveFilter extends GlFilter {
    public final InputStream inputStream;

    public GlToneCurveFilter(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
