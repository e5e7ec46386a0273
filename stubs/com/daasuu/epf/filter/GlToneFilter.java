// Stand-in for com.daasuu.epf.filter.GlToneFilter (ExoPlayerFilter, media3 fork; no registry serves it):
// the filter's parameters only, under the field names FilterType sets.
package com.daasuu.epf.filter;

public class GlToneFilter extends GlFilter {
}
