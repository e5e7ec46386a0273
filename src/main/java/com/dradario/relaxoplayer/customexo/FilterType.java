/*
 * Enumerates the selectable video effects and turns each one into a ready GlFilter from the
 * com.daasuu.epf filter classes, either a single effect or a GlFilterGroup that chains several.
 * createFilter is the only entry point: it switches on the constant, builds fresh filter objects,
 * writes preset values into their public fields and returns the result, so nothing is cached
 * between calls. A few constants read bitmaps or an asset through the Context, and the rest never
 * touch it. JFilterType is a separate, shorter list whose names all also exist in FilterType.
 */
package com.dradario.relaxoplayer.customexo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dradario.relaxoplayer.R;
import com.dradario.relaxoplayer.customexo.filtersample.GlBitmapOverlaySample;
import com.dradario.relaxoplayer.customexo.filtersample.GlFlipFilter;
import com.dradario.relaxoplayer.customexo.filtersample.GlMirrorFilter;
import com.daasuu.epf.filter.GlBilateralFilter;
import com.daasuu.epf.filter.GlBoxBlurFilter;
import com.daasuu.epf.filter.GlBrightnessFilter;
import com.daasuu.epf.filter.GlBulgeDistortionFilter;
import com.daasuu.epf.filter.GlCGAColorspaceFilter;
import com.daasuu.epf.filter.GlContrastFilter;
import com.daasuu.epf.filter.GlCrosshatchFilter;
import com.daasuu.epf.filter.GlCrosshatchInvertedFilter;
import com.daasuu.epf.filter.GlExposureFilter;
import com.daasuu.epf.filter.GlFilter;
import com.daasuu.epf.filter.GlFilterGroup;
import com.daasuu.epf.filter.GlGammaFilter;
import com.daasuu.epf.filter.GlGaussianBlurFilter;
import com.daasuu.epf.filter.GlGrayScaleFilter;
import com.daasuu.epf.filter.GlHalftoneFilter;
import com.daasuu.epf.filter.GlHalftoneInvertedFilter;
import com.daasuu.epf.filter.GlHazeFilter;
import com.daasuu.epf.filter.GlHighlightShadowFilter;
import com.daasuu.epf.filter.GlHueFilter;
import com.daasuu.epf.filter.GlInvertFilter;
import com.daasuu.epf.filter.GlLookUpTableFilter;
import com.daasuu.epf.filter.GlLuminanceFilter;
import com.daasuu.epf.filter.GlLuminanceThresholdFilter;
import com.daasuu.epf.filter.GlMonochromeFilter;
import com.daasuu.epf.filter.GlOpacityFilter;
import com.daasuu.epf.filter.GlPixelationFilter;
import com.daasuu.epf.filter.GlPosterizeFilter;
import com.daasuu.epf.filter.GlRGBFilter;
import com.daasuu.epf.filter.GlSaturationFilter;
import com.daasuu.epf.filter.GlSepiaFilter;
import com.daasuu.epf.filter.GlSharpenFilter;
import com.daasuu.epf.filter.GlSolarizeFilter;
import com.daasuu.epf.filter.GlSphereRefractionFilter;
import com.daasuu.epf.filter.GlSwirlFilter;
import com.daasuu.epf.filter.GlToneCurveFilter;
import com.daasuu.epf.filter.GlToneFilter;
import com.daasuu.epf.filter.GlVibranceFilter;
import com.daasuu.epf.filter.GlVignetteFilter;
import com.daasuu.epf.filter.GlWatermarkFilter;
import com.daasuu.epf.filter.GlWeakPixelInclusionFilter;
import com.daasuu.epf.filter.GlZoomBlurFilter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only the constant decides which branch of createFilter runs. DEFAULT and OVERLAY both yield a
 * plain GlFilter, and WHITE_BALANCE has no case of its own, so it reaches the default branch and
 * gets the same.
 */
public enum FilterType {
DEFAULT,
BITMAP_OVERLAY_SAMPLE,
BILATERAL_BLUR,
BOX_BLUR,
BRIGHTNESS,
BULGE_DISTORTION,
CGA_COLORSPACE,
CONTRAST,
CROSSHATCH,
CROSSHATCH_INVERTED,
EXPOSURE,
FILTER_GROUP_SAMPLE,
GAMMA,
GAUSSIAN_FILTER,
GRAY_SCALE,
HAZE,
HALFTONE,
HALFTONE_INVERTED,
HIGHLIGHT_SHADOW,
HUE,
INVERT,
LUMINANCE,
LUMINANCE_THRESHOLD,
MONOCHROME,
OPACITY,
OVERLAY,
PIXELATION,
POSTERIZE,
RGB,
SATURATION,
SEPIA,
SHARP,
SOLARIZE,
SPHERE_REFRACTION,
SWIRL,
TONE_CURVE_SAMPLE,
TONE,
VIBRANCE,
VIGNETTE,
LOOK_UP_TABLE_SAMPLE,
WATERMARK,
WEAK_PIXEL, WHITE_BALANCE, ZOOM_BLUR,
/**
 * Each J_GROUP, ENDARKEN and CLASSIC constant maps to a GlFilterGroup built from several preset
 * filters rather than to a single effect.
 */
J_GROUP_1, J_GROUP_2, J_GROUP_3, J_GROUP_4, J_GROUP_5, J_GROUP_6, J_GROUP_7, J_GROUP_8, J_GROUP_9, J_GROUP_10, J_GROUP_11, J_GROUP_12, J_GROUP_13, ENDARKEN, ENDARKEN_PRO, CLASSIC, CLASSIC_PRO,
/**
 * FLIP maps to GlFlipFilter and FLIP_MIRROR to GlMirrorFilter, both from the app's own
 * filtersample package; DESTIMULATE maps to a four-filter group.
 */
FLIP_MIRROR,FLIP,DESTIMULATE;

	/**
	 * A list of eleven names, each spelled exactly as a FilterType constant, so FilterType.valueOf
	 * finds a match for every one of them; createFilter does not accept this type directly.
	 */
	public enum JFilterType {
		DEFAULT,ENDARKEN,ENDARKEN_PRO,CLASSIC,CLASSIC_PRO,BULGE_DISTORTION,DESTIMULATE,J_GROUP_5,SPHERE_REFRACTION,J_GROUP_9,J_GROUP_10
	}

    /**
     * Builds a new filter for filterType and never returns null, because every branch, including
     * default, assigns a freshly constructed object. A null filterType throws NullPointerException
     * at the switch. context is dereferenced only by BITMAP_OVERLAY_SAMPLE, LOOK_UP_TABLE_SAMPLE,
     * TONE_CURVE_SAMPLE, WATERMARK, J_GROUP_1 and J_GROUP_6, so it may be null for every other
     * constant. Preset values go straight into the filters' public fields with no range checks
     * here.
     */
    public static GlFilter createFilter(final FilterType filterType, final Context context) {
		GlFilter groupFilter;
		// These three presets are built on every call before the switch, whatever the constant.
		// sharpen_05 is used by J_GROUP_6, 7, 9 and 11, gammaFilter by J_GROUP_9, and
		// glVignetteFilterS by J_GROUP_8, 10 and 11. Because they are locals, no two returned
		// filters share an instance, and no group holds the same instance twice.
		GlSharpenFilter sharpen_05=new GlSharpenFilter();
		sharpen_05.k = 0.02F;
		GlGammaFilter gammaFilter=new GlGammaFilter();
		gammaFilter.i = 1.1F;
		GlVignetteFilter glVignetteFilterS=new GlVignetteFilter();
		glVignetteFilterS.k = 0.1F;
		glVignetteFilterS.l = 0.95F;
        switch (filterType) {
            case DEFAULT:
				groupFilter = new GlFilter();
                 break;
            case CROSSHATCH_INVERTED:
            case CROSSHATCH:
                // Both crosshatch constants share this branch, and the ternary picks the class by
                // testing filterType a second time.
                groupFilter= filterType == CROSSHATCH ? new GlCrosshatchFilter() : new GlCrosshatchInvertedFilter();
                break;
            case SEPIA:
                groupFilter=  new GlSepiaFilter();
                break;
            case FILTER_GROUP_SAMPLE:
				// Sepia and then vignette, both left at their constructor defaults, in one group.
				groupFilter = new GlFilterGroup(new GlSepiaFilter(), new GlVignetteFilter());
				break;
            case BITMAP_OVERLAY_SAMPLE:
				// The overlay bitmap is decoded from resources on every call and passed straight
				// to the filter's constructor.
				groupFilter = new GlBitmapOverlaySample(BitmapFactory.decodeResource(context.getResources(), R.mipmap.video_drm));
				 break;
            case BILATERAL_BLUR:
				groupFilter = new GlBilateralFilter();
				break;
            case BOX_BLUR:
            	// J_GROUP_5 builds its own box blur with the same j and i values but a k of 0.5
            	// instead of the 1.0 used here.
            	GlBoxBlurFilter boxBlurFilter=new GlBoxBlurFilter();
				boxBlurFilter.k = 1.0F;
				boxBlurFilter.j = 0.0F;
				boxBlurFilter.i = -0.02F;
                groupFilter=  boxBlurFilter;
                 break;
            case BRIGHTNESS:
				GlBrightnessFilter glBrightnessFilter=new GlBrightnessFilter();
				glBrightnessFilter.i = 0.2F;
				groupFilter = glBrightnessFilter;
				break;
            case BULGE_DISTORTION:
                groupFilter=  new GlBulgeDistortionFilter();
                 break;
            case CGA_COLORSPACE:
				groupFilter = new GlCGAColorspaceFilter();
				break;
            case CONTRAST:
            	// The contrast preset here is 2.5. ENDARKEN, ENDARKEN_PRO, CLASSIC, CLASSIC_PRO
            	// and J_GROUP_10 each build their own contrast filter with values between 0.8 and
            	// 1.05.
            	GlContrastFilter glContrastFilters=new GlContrastFilter();
				glContrastFilters.i = 2.5F;
				groupFilter = glContrastFilters;
				break;
            case EXPOSURE:
            	groupFilter = new GlExposureFilter();
				break;
            case GAMMA:
            	// GAMMA uses 2.0. The groups configure their own gamma values: 1.05 in J_GROUP_8
            	// and 10, 1.1 in J_GROUP_9, 1.3 in J_GROUP_5, 0.9 in ENDARKEN and 0.75 in
            	// ENDARKEN_PRO.
            	GlGammaFilter glGammaFilter=new GlGammaFilter();
				glGammaFilter.i = 2.0F;
				groupFilter = glGammaFilter;
				break;
            case GAUSSIAN_FILTER:
            	GlGaussianBlurFilter gaussianBlurFilter=new GlGaussianBlurFilter();
				gaussianBlurFilter.k = 6.0F;
				gaussianBlurFilter.j = 0.0F;
				gaussianBlurFilter.i = 0.03F;
                groupFilter=gaussianBlurFilter;
                 break;
            case GRAY_SCALE:
				groupFilter = new GlGrayScaleFilter();
				break;
            case HAZE:
            	GlHazeFilter glHazeFilter=new GlHazeFilter();
				glHazeFilter.j = -0.5F;
				groupFilter = glHazeFilter;
				break;
            case HALFTONE:
				groupFilter = new GlHalftoneFilter();
				break;
            case HALFTONE_INVERTED:
				groupFilter = new GlHalftoneInvertedFilter();
				break;
            case HIGHLIGHT_SHADOW:
				groupFilter = new GlHighlightShadowFilter();
                 break;
            case HUE:
				groupFilter = new GlHueFilter();
                 break;
            case INVERT:
				groupFilter = new GlInvertFilter();
                 break;
            case LUMINANCE:
				groupFilter = new GlLuminanceFilter();
                 break;
            case LUMINANCE_THRESHOLD:
				groupFilter = new GlLuminanceThresholdFilter();
				break;
            case MONOCHROME:
				groupFilter = new GlMonochromeFilter();
				break;
            case OPACITY:
				groupFilter = new GlOpacityFilter();
				break;
            // OVERLAY has no effect class of its own here and returns the same plain GlFilter as
            // DEFAULT.
            case OVERLAY:
				groupFilter = new GlFilter();
				break;
            case PIXELATION:
				groupFilter = new GlPixelationFilter();
				break;
            case POSTERIZE:
				groupFilter = new GlPosterizeFilter();
				break;
            case RGB:
            	GlRGBFilter glRGBFilter=new GlRGBFilter();
				glRGBFilter.i = 0.0F;
				groupFilter = glRGBFilter;
				break;
            case SATURATION:
				groupFilter = new GlSaturationFilter();
				break;
            case SHARP:
            	// SHARP sets k to 4.0. The J_GROUP chains that configure their sharpen filters use
            	// values between 0.02 and 0.1.
            	GlSharpenFilter glSharpenFilter=new GlSharpenFilter();
				glSharpenFilter.k = 4.0F;
				groupFilter = glSharpenFilter;
				break;
            case SOLARIZE:
				groupFilter = new GlSolarizeFilter();
				break;
            case SPHERE_REFRACTION:
				groupFilter = new GlSphereRefractionFilter();
                 break;
            case SWIRL:
				groupFilter = new GlSwirlFilter();
                 break;
            case TONE:
				groupFilter = new GlToneFilter();
				break;
            case VIBRANCE:
            	GlVibranceFilter glVibranceFilter=new GlVibranceFilter();
				glVibranceFilter.i = 3.0F;
				groupFilter = glVibranceFilter;
				break;
            case VIGNETTE:
				groupFilter = new GlVignetteFilter();
				break;
            case LOOK_UP_TABLE_SAMPLE:
            	// The lookup-table bitmap is decoded fresh on each call. J_GROUP_1 and J_GROUP_6
            	// decode the same drawable into bitmaps of their own.
            	Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_sample);
				groupFilter = new GlLookUpTableFilter(bitmap);
                 break;
            case TONE_CURVE_SAMPLE:
                try {
                    // Opens the tone-curve file from the app's assets and hands the stream to
                    // GlToneCurveFilter.
                    InputStream is = context.getAssets().open("acv/tone_cuver_sample.acv");
                    groupFilter=  new GlToneCurveFilter(is);
                } catch (IOException e) {
                    // If anything in the try throws IOException, only a fixed message is logged,
                    // without the exception, and a plain GlFilter is returned instead, so the
                    // IOException never leaves createFilter.
                    Log.e("FilterType","Error");
                    groupFilter=  new GlFilter();
                }
                 break;
            case WATERMARK:
            	// The watermark is the app launcher icon, decoded from the mipmap resources.
            	groupFilter = new GlWatermarkFilter(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                break;
            case WEAK_PIXEL:
            	groupFilter = new GlWeakPixelInclusionFilter();
			break;
            case ZOOM_BLUR:
            	groupFilter = new GlZoomBlurFilter();
			break;

            case J_GROUP_1:
            	Bitmap bitmap1= BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_sample);
				// Sharpen at its defaults, followed by the lookup table, in that argument order.
				groupFilter = new GlFilterGroup(new GlSharpenFilter(),new GlLookUpTableFilter(bitmap1));
				break;
            case J_GROUP_2:
				// Three filters, all at their constructor defaults.
				groupFilter = new GlFilterGroup(new GlGammaFilter(),new GlSharpenFilter(),new GlHueFilter());
				break;
            case J_GROUP_3:
            	groupFilter = new GlFilterGroup(new GlSepiaFilter(),new GlLuminanceThresholdFilter());
				break;
            case J_GROUP_4:
            	GlSharpenFilter sharpen=new GlSharpenFilter();
				sharpen.k = 0.1F;
				// Sharpen with k set to 0.1, followed by a default hue filter.
				groupFilter = new GlFilterGroup(sharpen,new GlHueFilter());
				break;
            case J_GROUP_5:
            	GlBoxBlurFilter boxBlurFilter2=new GlBoxBlurFilter();
				boxBlurFilter2.k = 0.5F;
				boxBlurFilter2.j = 0.0F;
				boxBlurFilter2.i = -0.02F;
				GlGammaFilter glGammaFilter6=new GlGammaFilter();
				glGammaFilter6.i = 1.3F;
				// Four-step chain: gamma 1.3, a default haze, the box blur configured above (k
				// 0.5, j 0.0, i -0.02) and a default swirl.
				groupFilter = new GlFilterGroup(glGammaFilter6,new GlHazeFilter(),boxBlurFilter2,new GlSwirlFilter());
				break;
            case J_GROUP_6:
            	Bitmap bitmap2= BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_sample);
				// The shared sharpen_05 preset (k 0.02) sits between the lookup table and the
				// luminance threshold.
				groupFilter = new GlFilterGroup(new GlLookUpTableFilter(bitmap2),sharpen_05,new GlLuminanceThresholdFilter());
				break;
            case J_GROUP_7:
            	// J_GROUP_3 is this same chain without the leading shared sharpen step.
            	groupFilter = new GlFilterGroup(sharpen_05,new GlSepiaFilter(),new GlLuminanceThresholdFilter());
				break;
            case J_GROUP_8:
            	GlSharpenFilter sharpen2=new GlSharpenFilter();
            	sharpen2.k = 0.02F;
				GlGammaFilter glGammaFilter1=new GlGammaFilter();
				glGammaFilter1.i = 1.05F;
				GlHueFilter glHueFilters=new GlHueFilter();
				// Five filters: the shared vignette preset (k 0.1, l 0.95), a default haze, gamma
				// 1.05, sharpen 0.02 and a default hue.
				groupFilter = new GlFilterGroup(glVignetteFilterS,new GlHazeFilter(),glGammaFilter1,sharpen2,glHueFilters);
				break;
            case J_GROUP_9:
            	GlHueFilter glHueFilter=new GlHueFilter();
				// J_GROUP_9 is the only constant that uses the shared gammaFilter preset (i 1.1).
				groupFilter = new GlFilterGroup(sharpen_05,new GlHighlightShadowFilter(),gammaFilter,new GlHazeFilter(),glHueFilter);
				break;
            case J_GROUP_10:
            	GlSharpenFilter sharpen3=new GlSharpenFilter();
            	sharpen3.k = 0.02F;
				GlGammaFilter glGammaFilter2=new GlGammaFilter();
				glGammaFilter2.i = 1.05F;
				GlHueFilter glHueFilterFF=new GlHueFilter();
				glHueFilterFF.i = -85.0F;
				GlContrastFilter contrastFilter=new GlContrastFilter();
				contrastFilter.i = 0.9F;

				// J_GROUP_10 matches J_GROUP_8's chain except for two changes: a contrast of 0.9
				// is inserted after the vignette, and the hue filter has i set to -85.
				groupFilter = new GlFilterGroup(glVignetteFilterS,contrastFilter,new GlHazeFilter(),glGammaFilter2,sharpen3,glHueFilterFF);
				break;
            case J_GROUP_11:
            	GlGammaFilter glGammaFilter3=new GlGammaFilter();
				glGammaFilter3.i = 1.0F;
				GlHueFilter glHueFilter2=new GlHueFilter();
				// The shared vignette and sharpen presets surround a default haze, with a default
				// vibrance and hue after them.
				groupFilter = new GlFilterGroup(glVignetteFilterS,new GlHazeFilter(),sharpen_05,new GlVibranceFilter(),glHueFilter2);
				break;
            case J_GROUP_12:
            	GlSharpenFilter sharpen4=new GlSharpenFilter();
				sharpen4.k = 0.05F;
				// Sharpen with k 0.05, followed by default vignette, vibrance and hue.
				groupFilter = new GlFilterGroup(sharpen4,new GlVignetteFilter(),new GlVibranceFilter(),new GlHueFilter());
				break;
            case J_GROUP_13:
				groupFilter = new GlFilterGroup(new GlVignetteFilter(),new GlHueFilter());
				break;


			case ENDARKEN:
            	GlGammaFilter glGammaFilter4=new GlGammaFilter();
				glGammaFilter4.i = 0.9F;
				GlLuminanceThresholdFilter glLuminanceThresholdFilter=new GlLuminanceThresholdFilter();
				GlContrastFilter contrastFilter1=new GlContrastFilter();
				contrastFilter1.i = 0.8F;
				GlBrightnessFilter glBrightnessFilter2=new GlBrightnessFilter();
				glBrightnessFilter2.i = -0.2F;
				// The group holds contrast 0.8, gamma 0.9 and brightness -0.2, in that argument
				// order.
				groupFilter = new GlFilterGroup(contrastFilter1,glGammaFilter4,glBrightnessFilter2);
				break;
			case ENDARKEN_PRO:
            	GlGammaFilter glGammaFilter5=new GlGammaFilter();
				glGammaFilter5.i = 0.75F;
				GlExposureFilter glExposureFilter=new GlExposureFilter();
				glExposureFilter.i = -0.1F;
				GlBrightnessFilter glBrightnessFilter3=new GlBrightnessFilter();
				glBrightnessFilter3.i = -0.3F;
				GlContrastFilter contrastFilter2=new GlContrastFilter();
				contrastFilter2.i = 0.96F;
				GlSolarizeFilter glSolarizeFilter=new GlSolarizeFilter();
				glSolarizeFilter.i = 0.03F;
				// The group holds gamma 0.75, brightness -0.3 and contrast 0.96, in that argument
				// order.
				groupFilter = new GlFilterGroup(glGammaFilter5,glBrightnessFilter3,contrastFilter2);
				break;
            case CLASSIC:
            	GlVibranceFilter glVibranceFilter3=new GlVibranceFilter();
				glVibranceFilter3.i = 0.05F;
				GlContrastFilter contrastFilter3=new GlContrastFilter();
				contrastFilter3.i = 1.05F;
				GlBrightnessFilter glBrightnessFilter4=new GlBrightnessFilter();
				glBrightnessFilter4.i = -0.04F;
				GlSaturationFilter glSaturationFilter1=new GlSaturationFilter();
				glSaturationFilter1.i = 0.52F;
				GlRGBFilter glRGBFilter1=new GlRGBFilter();
				glRGBFilter1.i = 0.08F;
				glRGBFilter1.k = -0.08F;
				glRGBFilter1.j = 0.02F;
				// The group holds vibrance 0.05, brightness -0.04 and contrast 1.05.
				groupFilter = new GlFilterGroup(glVibranceFilter3,glBrightnessFilter4,contrastFilter3);
				break;
            case CLASSIC_PRO:
            	GlVibranceFilter glVibranceFilter4=new GlVibranceFilter();
				glVibranceFilter4.i = 0.03F;
				GlContrastFilter contrastFilter4=new GlContrastFilter();
				contrastFilter4.i = 1.05F;
				GlBrightnessFilter glBrightnessFilter5=new GlBrightnessFilter();
				glBrightnessFilter5.i = -0.08F;
				GlSaturationFilter glSaturationFilter12=new GlSaturationFilter();
				glSaturationFilter12.i = 0.3F;
				GlHighlightShadowFilter glHighlightShadowFilter=new GlHighlightShadowFilter();
				glHighlightShadowFilter.i = 0.01F;
				// Like CLASSIC's group, but with vibrance 0.03, brightness -0.08 and an extra
				// highlight-shadow filter whose i is 0.01.
				groupFilter = new GlFilterGroup(glVibranceFilter4,glBrightnessFilter5,contrastFilter4,glHighlightShadowFilter);
				break;
            case DESTIMULATE:
            	GlBrightnessFilter glBrightnessFilter6=new GlBrightnessFilter();
				glBrightnessFilter6.i = -0.14F;
				GlSaturationFilter glSaturationFilter3=new GlSaturationFilter();
				glSaturationFilter3.i = 0.4F;
				// A default highlight-shadow filter and vignette, followed by saturation 0.4 and
				// brightness -0.14.
				groupFilter = new GlFilterGroup(new GlHighlightShadowFilter(),new GlVignetteFilter(),glSaturationFilter3,glBrightnessFilter6);
				break;
			case FLIP:
				groupFilter =new GlFlipFilter();
				break;
			case FLIP_MIRROR:
				groupFilter =new GlMirrorFilter();
				break;
			// Among the declared constants, only WHITE_BALANCE has no case above, so it is the
			// only one that lands here.
			default:
				groupFilter = new GlFilter();
				break;
        }
        // groupFilter is assigned on every path through the switch, so the result is never null.
        return groupFilter;
    }
}
