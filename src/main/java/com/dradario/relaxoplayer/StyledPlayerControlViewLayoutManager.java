/*
 * Drives the control view's visibility through the uxState state machine. show() and hide() start
 * AnimatorSets or post runnables, and each set's StateListener puts uxState in an animating state
 * while it runs and a settled state when it ends. setUxState turns the settled state NONE_VISIBLE
 * into hideController() and showController() calls on the owning view. resetHideCallbacks
 * schedules the next hide step from the view's showTimeoutMs, and removeHideCallbacks clears every
 * pending step first. Clicks on the overflow buttons go through onLayoutViewClick, which slides
 * the extra controls in or out.
 */
package com.dradario.relaxoplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out and animates the bars of a StyledPlayerControlView: fades the background and centre
 * controls, slides the bottom bar and time bar away in steps, switches to minimal mode when the
 * view is small and moves buttons that do not fit into the overflow bar.
 */
public final class StyledPlayerControlViewLayoutManager {
    /**
     * Values 0 to 2 are settled states; 3 and 4 only hold while a hide or show AnimatorSet is
     * running, set by StateListener.
     */
    static final int UX_STATE_ALL_VISIBLE = 0;
    static final int UX_STATE_ONLY_PROGRESS_VISIBLE = 1;
    static final int UX_STATE_NONE_VISIBLE = 2;
    static final int UX_STATE_ANIMATING_HIDE = 3;
    static final int UX_STATE_ANIMATING_SHOW = 4;
    /**
     * Delay before the next hide step once only the progress bar is left; resetHideCallbacks uses
     * it in place of showTimeoutMs for that state.
     */
    static final long ANIMATION_INTERVAL_MS = 2000;
    static final long DURATION_FOR_HIDING_ANIMATION_MS = 250;
    static final long DURATION_FOR_SHOWING_ANIMATION_MS = 250;

    /**
     * Owner of every view below; its showTimeoutMs field is read afresh each time the hide timer
     * is scheduled.
     */
    public final StyledPlayerControlView playerControlView;
    public final View controlsBackground;
    public final ViewGroup centerControls;
    public final ViewGroup bottomBar;
    public final ViewGroup minimalControls;
    public final ViewGroup basicControls;
    public final ViewGroup extraControls;
    public final ViewGroup extraControlsScrollView;
    public final ViewGroup timeView;
    public final View timeBar;
    public final View overflowShowButton;
    /**
     * Holds whichever of the bottom bar, centre controls, time bar and minimal controls were
     * found, in that order.
     */
    public final List<View> shownButtons = new ArrayList<>();

    /**
     * Each set gets a StateListener in the constructor, so starting or cancelling a set also moves
     * uxState.
     */
    public final AnimatorSet hideMainBarAnimator = new AnimatorSet();
    public final AnimatorSet hideProgressBarAnimator = new AnimatorSet();
    public final AnimatorSet hideAllBarsAnimator = new AnimatorSet();
    public final AnimatorSet showAllBarsAnimator = new AnimatorSet();
    /**
     * Both run over 250 ms; the show animator goes from 0 to 1 and the hide animator from 1 to 0.
     */
    public final ValueAnimator overflowShowAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
    public final ValueAnimator overflowHideAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);

    // Hides the progress bar that is left once the main bar has gone.
    public final Runnable hideMainBarRunnable = new LayoutUpdateRunnable(this, 2);
    /**
     * Kept as fields so that removeHideCallbacks can remove the very instances that were posted; a
     * new instance per post could not be cancelled.
     */
    public final Runnable hideAllBarsRunnable = new LayoutUpdateRunnable(this, 0);
    public final Runnable hideMainBarThenProgressRunnable = new LayoutUpdateRunnable(this, 3);
    public final Runnable hideControllerRunnable = new LayoutUpdateRunnable(this, 4);
    private final Runnable hideBarsRunnable = new LayoutUpdateRunnable(this, 1);

    public boolean isMinimalMode;
    public int uxState = UX_STATE_ALL_VISIBLE;
    public boolean animationEnabled = true;

    /**
     * Looks each child up once by id, so the view's layout must already be inflated; any view may
     * be null and is checked before direct use.
     */
    public StyledPlayerControlViewLayoutManager(StyledPlayerControlView playerControlView) {
        this.playerControlView = playerControlView;
        controlsBackground = playerControlView.findViewById(R.id.exo_controls_background);
        centerControls = playerControlView.findViewById(R.id.exo_center_controls);
        minimalControls = playerControlView.findViewById(R.id.exo_minimal_controls);
        bottomBar = playerControlView.findViewById(R.id.exo_bottom_bar);
        timeView = playerControlView.findViewById(R.id.exo_time);
        timeBar = playerControlView.findViewById(R.id.exo_progress);
        basicControls = playerControlView.findViewById(R.id.exo_basic_controls);
        extraControls = playerControlView.findViewById(R.id.exo_extra_controls);
        extraControlsScrollView = playerControlView.findViewById(R.id.exo_extra_controls_scroll_view);
        overflowShowButton = playerControlView.findViewById(R.id.exo_overflow_show);
        View overflowHideButton = playerControlView.findViewById(R.id.exo_overflow_hide);
        // Listeners are set only when both overflow buttons exist, so a layout with only one of
        // them has no working overflow toggle.
        if (overflowShowButton != null && overflowHideButton != null) {
            overflowShowButton.setOnClickListener(new ControlClickListener(this, 0));
            overflowHideButton.setOnClickListener(new ControlClickListener(this, 1));
        }
        for (View view : new View[] {bottomBar, centerControls, timeBar, minimalControls}) {
            if (view != null) {
                shownButtons.add(view);
            }
        }

        // Background and centre controls become INVISIBLE only when the fade ends, and become
        // VISIBLE as the fade-in starts, so both fades stay on screen for their whole run.
        ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        fadeOutAnimator.addUpdateListener(new FadeAnimatorUpdateListener(this, 2));
        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibleAfterFade(View.INVISIBLE);
            }
        });
        ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeInAnimator.addUpdateListener(new FadeAnimatorUpdateListener(this, 3));
        fadeInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibleAfterFade(View.VISIBLE);
            }
        });

        // Example: with a 60 px bottom bar and a 10 px progress bar, mainBarOffset is 50.
        // hideMainBarAnimator slides both bars down 50 px, leaving a 10 px strip, and
        // hideProgressBarAnimator then moves them from 50 to 60 px, fully out.
        float bottomBarHeight = playerControlView.getResources().getDimension(R.dimen.exo_styled_bottom_bar_height);
        float progressBarHeight = playerControlView.getResources().getDimension(R.dimen.exo_styled_progress_bar_height);
        float mainBarOffset = bottomBarHeight - progressBarHeight;

        hideMainBarAnimator.setDuration(DURATION_FOR_HIDING_ANIMATION_MS);
        hideMainBarAnimator.addListener(new StateListener(UX_STATE_ANIMATING_HIDE, UX_STATE_ONLY_PROGRESS_VISIBLE));
        hideMainBarAnimator.play(fadeOutAnimator)
            .with(translationY(0, mainBarOffset, timeBar))
            .with(translationY(0, mainBarOffset, bottomBar));

        hideProgressBarAnimator.setDuration(DURATION_FOR_HIDING_ANIMATION_MS);
        hideProgressBarAnimator.addListener(new StateListener(UX_STATE_ANIMATING_HIDE, UX_STATE_NONE_VISIBLE));
        hideProgressBarAnimator.play(translationY(mainBarOffset, bottomBarHeight, timeBar))
            .with(translationY(mainBarOffset, bottomBarHeight, bottomBar));

        // Unlike fadeOutAnimator it has no end listener, so setVisibleAfterFade is not called when
        // this set finishes.
        ValueAnimator fadeOutAllAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        fadeOutAllAnimator.addUpdateListener(new FadeAnimatorUpdateListener(this, 2));
        hideAllBarsAnimator.setDuration(DURATION_FOR_HIDING_ANIMATION_MS);
        hideAllBarsAnimator.addListener(new StateListener(UX_STATE_ANIMATING_HIDE, UX_STATE_NONE_VISIBLE));
        hideAllBarsAnimator.play(fadeOutAllAnimator)
            .with(translationY(0, bottomBarHeight, timeBar))
            .with(translationY(0, bottomBarHeight, bottomBar));

        // The slide always starts from bottomBarHeight, so bars left at mainBarOffset jump down
        // first and then slide up to 0.
        showAllBarsAnimator.setDuration(DURATION_FOR_SHOWING_ANIMATION_MS);
        showAllBarsAnimator.addListener(new StateListener(UX_STATE_ANIMATING_SHOW, UX_STATE_ALL_VISIBLE));
        showAllBarsAnimator.play(fadeInAnimator)
            .with(translationY(bottomBarHeight, 0, timeBar))
            .with(translationY(bottomBarHeight, 0, bottomBar));

        // On start the scroll view is made visible, pushed right by its full width and scrolled to
        // its end; basic controls are hidden only once the slide has finished.
        overflowShowAnimator.setDuration(DURATION_FOR_SHOWING_ANIMATION_MS);
        overflowShowAnimator.addUpdateListener(new FadeAnimatorUpdateListener(this, 0));
        overflowShowAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (extraControlsScrollView != null) {
                    extraControlsScrollView.setVisibility(View.VISIBLE);
                    extraControlsScrollView.setTranslationX(extraControlsScrollView.getWidth());
                    extraControlsScrollView.scrollTo(extraControlsScrollView.getWidth(), 0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (basicControls != null) {
                    basicControls.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Mirror of the show animator: basic controls come back at the start, and the scroll view
        // is hidden only at the end.
        overflowHideAnimator.setDuration(DURATION_FOR_SHOWING_ANIMATION_MS);
        overflowHideAnimator.addUpdateListener(new FadeAnimatorUpdateListener(this, 1));
        overflowHideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (basicControls != null) {
                    basicControls.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (extraControlsScrollView != null) {
                    extraControlsScrollView.setVisibility(View.INVISIBLE);
                }
            }
        });
        playerControlView.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
    }

    /** Moves uxState to the running state when an animation starts and to the end state after. */
    private final class StateListener extends AnimatorListenerAdapter {
        private final int runningState;
        private final int endState;

        StateListener(int runningState, int endState) {
            this.runningState = runningState;
            this.endState = endState;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            setUxState(runningState);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setUxState(endState);
        }
    }

    /**
     * Animates the view's translationY property by name, from the given start value rather than
     * the current one.
     */
    private static ObjectAnimator translationY(float from, float to, View target) {
        return ObjectAnimator.ofFloat(target, "translationY", from, to);
    }

    /**
     * Touches only the background and centre controls; minimal controls keep their visibility.
     */
    private void setVisibleAfterFade(int visibility) {
        if (controlsBackground != null) {
            controlsBackground.setVisibility(visibility);
        }
        if (centerControls != null) {
            centerControls.setVisibility(visibility);
        }
    }

    /**
     * If the view is hidden it is first made visible through media3, then pending hides are
     * cleared. Fully shown restarts the timer, no animation snaps the bars back, and otherwise
     * running hide sets are cancelled before showing; the show set's end state ALL_VISIBLE makes
     * setUxState restart the timer.
     */
    public void show() {
        if (!playerControlView.isVisible()) {
            playerControlView.setVisibility(View.VISIBLE);
            playerControlView.showController();
        }
        removeHideCallbacks();
        if (uxState == UX_STATE_ALL_VISIBLE) {
            resetHideCallbacks();
        } else if (!animationEnabled) {
            showImmediately();
        } else {
            hideAllBarsAnimator.cancel();
            hideMainBarAnimator.cancel();
            hideProgressBarAnimator.cancel();
            showAllBarsAnimator.start();
        }
    }

    /**
     * Does nothing while already hiding or hidden. Each step is posted rather than run, so it can
     * still be removed by removeHideCallbacks; from ONLY_PROGRESS_VISIBLE the posted runnable
     * hides the remaining progress bar.
     */
    public void hide() {
        if (uxState == UX_STATE_ANIMATING_HIDE || uxState == UX_STATE_NONE_VISIBLE) {
            return;
        }
        removeHideCallbacks();
        if (!animationEnabled) {
            playerControlView.post(hideControllerRunnable);
        } else if (uxState == UX_STATE_ONLY_PROGRESS_VISIBLE) {
            playerControlView.post(hideMainBarRunnable);
        } else {
            playerControlView.post(hideBarsRunnable);
        }
    }

    /**
     * Cancelling a running AnimatorSet still fires its end listeners, which may set
     * ONLY_PROGRESS_VISIBLE or NONE_VISIBLE; setUxState comes after the cancels so NONE_VISIBLE
     * wins. showAllBarsAnimator is not cancelled here.
     */
    public void hideImmediately() {
        removeHideCallbacks();
        hideAllBarsAnimator.cancel();
        hideMainBarAnimator.cancel();
        hideProgressBarAnimator.cancel();
        setUxState(UX_STATE_NONE_VISIBLE);
    }

    /** Starts the timer that hides the bars, or the minimal controls all at once. */
    public void resetHideCallbacks() {
        // Example: with a timeout of 5000 ms, animation on, all bars shown and not minimal,
        // hideMainBarThenProgressRunnable runs after 5000 ms. With only the progress bar left the
        // delay is 2000 ms whatever the timeout. A timeout of zero or less schedules nothing, so
        // the controls stay until hide() is called.
        removeHideCallbacks();
        int showTimeoutMs = playerControlView.showTimeoutMs;
        if (showTimeoutMs > 0 && uxState != UX_STATE_NONE_VISIBLE) {
            if (!animationEnabled) {
                playerControlView.postDelayed(hideControllerRunnable, showTimeoutMs);
            } else if (uxState == UX_STATE_ONLY_PROGRESS_VISIBLE) {
                playerControlView.postDelayed(hideMainBarRunnable, ANIMATION_INTERVAL_MS);
            } else if (isMinimalMode) {
                playerControlView.postDelayed(hideAllBarsRunnable, showTimeoutMs);
            } else {
                playerControlView.postDelayed(hideMainBarThenProgressRunnable, showTimeoutMs);
            }
        }
    }

    /**
     * Removes all five runnables, so callers can reschedule without leaving an older hide step
     * pending.
     */
    public void removeHideCallbacks() {
        playerControlView.removeCallbacks(hideControllerRunnable);
        playerControlView.removeCallbacks(hideAllBarsRunnable);
        playerControlView.removeCallbacks(hideMainBarThenProgressRunnable);
        playerControlView.removeCallbacks(hideMainBarRunnable);
        playerControlView.removeCallbacks(hideBarsRunnable);
    }

    /**
     * Through its StateListener this ends in NONE_VISIBLE, which hides the whole control view.
     */
    public void hideAllBars() {
        hideAllBarsAnimator.start();
    }

    /**
     * Puts every property back to its shown value without an animator; setUxState then restarts
     * the hide timer if the previous state was not ALL_VISIBLE.
     */
    private void showImmediately() {
        for (View view : new View[] {timeBar, bottomBar}) {
            if (view != null) {
                view.setTranslationY(0);
            }
        }
        setVisibleAfterFade(View.VISIBLE);
        if (controlsBackground != null) {
            controlsBackground.setAlpha(1.0f);
        }
        if (centerControls != null) {
            centerControls.setAlpha(1.0f);
        }
        if (minimalControls != null) {
            minimalControls.setAlpha(1.0f);
        }
        setUxState(UX_STATE_ALL_VISIBLE);
    }

    /** A state of none visible hides the whole control view; coming back from it shows it again. */
    public void setUxState(int uxState) {
        // The previous state is read before the write because both branches below depend on the
        // transition. Entering NONE_VISIBLE calls hideController() each time, even when the state
        // was already NONE_VISIBLE.
        int previousState = this.uxState;
        this.uxState = uxState;
        if (uxState == UX_STATE_NONE_VISIBLE) {
            playerControlView.hideController();
        } else if (previousState == UX_STATE_NONE_VISIBLE && !playerControlView.isVisible()) {
            playerControlView.showController();
        }
        // This is how the timer restarts after the show animation or showImmediately settles the
        // bars.
        if (uxState == UX_STATE_ALL_VISIBLE && previousState != UX_STATE_ALL_VISIBLE) {
            resetHideCallbacks();
        }
    }

    /** Slides the overflow bar in over the basic controls as progress goes from 0 to 1. */
    public void setBarsAnimationProgress(float progress) {
        // Example: with a 400 px wide scroll view and progress 0.25, the scroll view sits 300 px
        // right and the time text and basic controls have alpha 0.75; at 1 it sits at 0 and they
        // are fully transparent.
        if (extraControlsScrollView != null) {
            extraControlsScrollView.setTranslationX((int) (extraControlsScrollView.getWidth() * (1 - progress)));
        }
        if (timeView != null) {
            timeView.setAlpha(1 - progress);
        }
        if (basicControls != null) {
            basicControls.setAlpha(1 - progress);
        }
    }

    /**
     * Example: width 100 with margins of 8 and 8 gives 116; a null view gives 0 and layout params
     * without margins give the bare width.
     */
    public static int getWidthWithMargins(View view) {
        if (view == null) {
            return 0;
        }
        int width = view.getWidth();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            width += marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
        }
        return width;
    }

    /**
     * Any click first restarts the hide timer, so using the overflow keeps the controls up. The
     * opposite overflow animator is cancelled before starting, so the two never drive the bars at
     * once; other ids only restart the timer.
     */
    public static void onLayoutViewClick(StyledPlayerControlViewLayoutManager manager, View view) {
        manager.resetHideCallbacks();
        if (view.getId() == R.id.exo_overflow_show) {
            manager.overflowHideAnimator.cancel();
            manager.overflowShowAnimator.start();
        } else if (view.getId() == R.id.exo_overflow_hide) {
            manager.overflowShowAnimator.cancel();
            manager.overflowHideAnimator.start();
        }
    }
}
