/*
 * A frame layout that keeps the width its parent measures and forces its own height to a 16:9
 * share of that width.
 */
package com.dradario.relaxoplayer.customexo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MovieWrapperView extends FrameLayout {

    public MovieWrapperView(final Context context) {
        super(context);
    }

    public MovieWrapperView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieWrapperView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // The division runs before the multiplication and heightMeasureSpec is ignored, so height
        // rounds down in steps of 9: a width of 1080 gives 67*9 = 603, not 607.5.
        final int height = width / 16 * 9;
        setMeasuredDimension(width, height);
    }
}
