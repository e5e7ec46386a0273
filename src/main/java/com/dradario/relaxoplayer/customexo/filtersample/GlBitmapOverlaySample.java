package com.dradario.relaxoplayer.customexo.filtersample;

import android.graphics.Bitmap;

import com.daasuu.epf.filter.GlFilter;

/**
 * Holds the bitmap that the GL view lays over the picture.
 */
public class GlBitmapOverlaySample extends GlFilter {
    public final Bitmap bitmap;

    public GlBitmapOverlaySample(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
