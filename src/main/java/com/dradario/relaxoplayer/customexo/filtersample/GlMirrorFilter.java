package com.dradario.relaxoplayer.customexo.filtersample;

import com.daasuu.epf.filter.GlFilter;

/**
 * Mirrors the picture left to right: the vertex shader samples the texture with x reversed.
 */
public class GlMirrorFilter extends GlFilter {
    private static final String MIRROR_VERTEX_SHADER =
            "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "gl_Position = aPosition;\n"
            + "vTextureCoord = vec2(1.0 - aTextureCoord.x, aTextureCoord.y);\n"
            + "}\n";

    public GlMirrorFilter() {
        super(MIRROR_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }
}
