// Stand-in for com.daasuu.epf.filter.GlFilterGroup (ExoPlayerFilter, media3 fork; no registry
// serves it): filters applied one after another.
package com.daasuu.epf.filter;

import java.util.Arrays;
import java.util.List;

public class GlFilterGroup extends GlFilter {
    public final List<GlFilter> filters;

    public GlFilterGroup(GlFilter... glFilters) {
        filters = Arrays.asList(glFilters);
    }
}
