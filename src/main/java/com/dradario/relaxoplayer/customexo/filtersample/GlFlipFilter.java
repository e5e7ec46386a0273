package com.dradario.relaxoplayer.customexo.filtersample;

import com.daasuu.epf.filter.GlFilter;

/**
 * Turns the picture upside down: the vertex shader samples the texture with y reversed.
 */
public class GlFlipFilter extends GlFilter {
    private static final String FLIP_VERTEX_SHADER =
            "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "gl_Position = aPosition;\n"
            + "vTextureCoord = vec2(aTextureCoord.x, 1.0 - aTextureCoord.y);\n"
            + "}\n";

    public GlFlipFilter() {
        super(FLIP_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }
}
