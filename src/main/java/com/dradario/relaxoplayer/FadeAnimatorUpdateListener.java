/*
 * Applies each animation frame's value to the control layout manager. Modes 0 and 1 pass the value
 * on as bars animation progress. Any other mode uses it as one alpha for the controls background,
 * center controls and minimal controls together. The animator must produce Float values, since
 * each frame's value is cast to float.
 */
package com.dradario.relaxoplayer;

import android.animation.ValueAnimator;

public final class FadeAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final StyledPlayerControlViewLayoutManager manager;
    public final int mode;

    public FadeAnimatorUpdateListener(StyledPlayerControlViewLayoutManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0:
                // The cast unboxes a Float, so an animator producing ints would throw
                // ClassCastException here.
                manager.setBarsAnimationProgress((float) animation.getAnimatedValue());
                break;
            case 1:
                manager.setBarsAnimationProgress((float) animation.getAnimatedValue());
                break;
            case 2:
                float alpha = (float) animation.getAnimatedValue();
                // Each view is checked for null, so a layout missing one of them still fades the
                // rest; all three get the same alpha, e.g. 0.5 halfway through a 0-to-1 fade.
                if (manager.controlsBackground != null) {
                    manager.controlsBackground.setAlpha(alpha);
                }
                if (manager.centerControls != null) {
                    manager.centerControls.setAlpha(alpha);
                }
                if (manager.minimalControls != null) {
                    manager.minimalControls.setAlpha(alpha);
                }
                break;
            default:
                alpha = (float) animation.getAnimatedValue();
                if (manager.controlsBackground != null) {
                    manager.controlsBackground.setAlpha(alpha);
                }
                if (manager.centerControls != null) {
                    manager.centerControls.setAlpha(alpha);
                }
                if (manager.minimalControls != null) {
                    manager.minimalControls.setAlpha(alpha);
                }
                break;
        }
    }
}
