/*
 * Draws a curve made of two quadratic segments, from the lower-left edge through the centre to the
 * top-right corner. A progress value comes from an attribute or setProgress, and a fuse threshold
 * from an attribute or setFuseBackend. Each draw rebuilds the path from the view's size and
 * strokes the whole curve in one colour. It then overdraws part of it in another colour: from the
 * progress point to the end when progress is above fuse, or from the start up to that point
 * otherwise. Both setters invalidate the view, so the next draw uses the new values.
 */
package com.dradario.relaxoplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

public class TildeProgressBar extends View {
    public int progress;
    public int fuse;
    public Paint progressPaint;
    public Paint firstSegmentPaint;
    public Paint secondSegmentPaint;
    public Paint thirdSegmentPaint;
    public Path path;
    public Path segmentPath;

    public TildeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only progressPaint keeps DITHER_FLAG, because the segment paints are
        // replaced below with plain Paints.
        this.progressPaint = new Paint(Paint.DITHER_FLAG);
        this.firstSegmentPaint = new Paint(Paint.DITHER_FLAG);
        this.secondSegmentPaint = new Paint(Paint.DITHER_FLAG);
        this.thirdSegmentPaint = new Paint(Paint.DITHER_FLAG);
        this.path = new Path();
        this.segmentPath = new Path();
        this.progress = 0;
        this.fuse = 0;
        // Colours are read by index from the styleable array, with the second and third segment
        // colours at 4 and 3 in that order. The segment colours default to red and the progress
        // colour to green.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.attrSetFive);
        int progressColor = typedArray.getColor(1, Color.GREEN);
        int firstSegmentColor = typedArray.getColor(2, Color.RED);
        int secondSegmentColor = typedArray.getColor(4, Color.RED);
        int thirdSegmentColor = typedArray.getColor(3, Color.RED);
        typedArray.recycle();
        // Progress and fuse are read as raw attributes with no namespace and default to 0. The
        // setters run before the paints are configured, but they only store the value and
        // invalidate.
        int initialProgress = attrs.getAttributeIntValue(null, "progress", 0);
        setProgress(initialProgress);
        int fuse = attrs.getAttributeIntValue(null, "fuse", 0);
        this.setFuseBackend(fuse);
        this.progressPaint.setColor(progressColor);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(10F);
        this.firstSegmentPaint = new Paint();
        this.firstSegmentPaint.setColor(firstSegmentColor);
        this.firstSegmentPaint.setStyle(Paint.Style.STROKE);
        this.firstSegmentPaint.setStrokeWidth(10F);
        this.secondSegmentPaint = new Paint();
        this.secondSegmentPaint.setColor(secondSegmentColor);
        this.secondSegmentPaint.setStyle(Paint.Style.STROKE);
        this.secondSegmentPaint.setStrokeWidth(10F);
        this.thirdSegmentPaint = new Paint();
        this.thirdSegmentPaint.setColor(thirdSegmentColor);
        this.thirdSegmentPaint.setStyle(Paint.Style.STROKE);
        this.thirdSegmentPaint.setStrokeWidth(10F);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Progress is taken as a fraction of 100 and floored at 0.02, so the split point is never
        // at the very start. For example, progress 37 gives 0.37, while 0 or a negative value
        // gives 0.02.
        float t = Math.max(0.02F, (float) this.progress / 100F);
        this.path.reset();
        // Canvas y grows downward, so the curve starts at 80% height on the left, flattens at half
        // height in the centre and ends at the top right.
        this.path.moveTo(0.0F, 0.8F * (float) height);
        this.path.quadTo(0.15F * (float) width, 0.5F * (float) height, 0.5F * (float) width, 0.5F * (float) height);
        this.path.quadTo(0.85F * (float) width, 0.5F * (float) height, width, 0.0F);

        // The base stroke uses the progress colour when progress is at or above fuse, and the
        // third segment colour below it. Unlike the strict > used for the overlay, the equal case
        // counts as reaching the fuse here.
        if (this.progress >= this.fuse) {
            canvas.drawPath(this.path, this.progressPaint);
        } else {

            canvas.drawPath(this.path, this.thirdSegmentPaint);
        }
        this.segmentPath.reset();
        this.segmentPath.moveTo(0.0F, (float) height);
        // With forceClosed false, the length covers only the open curve, not a closing line back
        // to the start.
        PathMeasure pathMeasure = new PathMeasure(this.path, false);
        float pathLength = pathMeasure.getLength();
        float distanceOnLength = t * pathLength;
        float[] pos = new float[2];
        pathMeasure.getPosTan(distanceOnLength, pos, null);
        if (t <= 0.5) {
            // Strictly above fuse, the first-segment colour covers from the progress distance to
            // the end; otherwise the second-segment colour covers from the start up to the progress
            // distance.
            if (this.progress > this.fuse) {

                pathMeasure.getSegment(distanceOnLength, pathLength, this.segmentPath, true);
                canvas.drawPath(this.segmentPath, this.firstSegmentPaint);
            } else {

                pathMeasure.getSegment(0.0F, distanceOnLength, this.segmentPath, true);
                canvas.drawPath(this.segmentPath, this.secondSegmentPaint);
            }
        } else if (this.progress > this.fuse) {

            // This is the same split as the t <= 0.5 branch. For example, progress 70 with fuse 50
            // overlays the last 30% of the length in the first segment colour.
            pathMeasure.getSegment(distanceOnLength, pathLength, this.segmentPath, true);
            canvas.drawPath(this.segmentPath, this.firstSegmentPaint);
        } else {

            // For example, progress 30 with fuse 50 overlays the first 30% in the second segment
            // colour. At progress 0 the overlay still covers 2% because of the floor.
            pathMeasure.getSegment(0.0F, distanceOnLength, this.segmentPath, true);
            canvas.drawPath(this.segmentPath, this.secondSegmentPaint);
        }
    }

    /**
     * The value is stored without clamping to 0–100.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        this.invalidate();
    }

    /**
     * When progress equals fuse, the base stroke takes the progress colour but the overlay takes
     * the second segment colour.
     */
    public void setFuseBackend(int fuse) {
        this.fuse = fuse;
        this.invalidate();
    }

}
