/*
 * The constructor creates JavaCV ToMat and ToOrgOpenCvCoreMat frame converters without keeping
 * references to them.
 */
package com.dradario.relaxoplayer.utils;

import org.bytedeco.javacv.OpenCVFrameConverter;

public class JavaCVImgEncHelper {

    public JavaCVImgEncHelper() {
        new OpenCVFrameConverter.ToMat();
        new OpenCVFrameConverter.ToOrgOpenCvCoreMat();
    }

}
