/*
 * Carries out one deferred change to the control layout manager, chosen by action: hiding bars at
 * once or through an animator, setting a UX state, applying minimal-mode visibility, or splitting
 * the basic controls between the bar and the overflow panel. Instances are posted to the control
 * view, so each runs later on the UI thread and reads the manager's state as it is at that moment,
 * not as it was when posted.
 */
package com.dradario.relaxoplayer;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.ArrayList;

public final class LayoutUpdateRunnable implements Runnable {
    public final StyledPlayerControlViewLayoutManager manager;
    public final int action;

    public LayoutUpdateRunnable(StyledPlayerControlViewLayoutManager manager, int actionFlag) {
        this.action = actionFlag;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                manager.hideAllBars();
                break;
            }
            case 1: {
                manager.hideAllBarsAnimator.start();
                break;
            }
            case 2: {
                manager.hideProgressBarAnimator.start();
                break;
            }
            case 3: {
                manager.hideMainBarAnimator.start();
                // The 2000 ms delay is counted from when the animation starts, since start returns
                // at once.
                manager.playerControlView.postDelayed(manager.hideMainBarRunnable, 2000);
                break;
            }
            case 4: {
                manager.setUxState(2);
                break;
            }
            case 5: {
                // Action 5 applies isMinimalMode: minimal controls show only in minimal mode, and
                // INVISIBLE rather than GONE keeps their space in the layout.
                if (manager.minimalControls != null) {
                    manager.minimalControls.setVisibility(manager.isMinimalMode ? View.VISIBLE : View.INVISIBLE);
                }
                if (manager.timeBar != null) {
                    Resources resources = manager.playerControlView.getResources();
                    int timeBarBottomMargin = resources.getDimensionPixelSize(R.dimen.exo_styled_progress_margin_bottom);
                    ViewGroup.MarginLayoutParams timeBarParams = (ViewGroup.MarginLayoutParams) manager.timeBar.getLayoutParams();
                    if (timeBarParams != null) {
                        // Minimal mode drops the time bar's bottom margin to 0; otherwise it is
                        // restored from the dimension resource, so switching back and forth gives
                        // the same result.
                        timeBarParams.bottomMargin = manager.isMinimalMode ? 0 : timeBarBottomMargin;
                        manager.timeBar.setLayoutParams(timeBarParams);
                    }
                    if (manager.timeBar instanceof DefaultTimeBar) {
                        DefaultTimeBar defaultTimeBar = (DefaultTimeBar) manager.timeBar;
                        // In minimal mode the scrubber hides; otherwise uxState 1 hides it,
                        // uxState 3 leaves it as it is, and any other state shows it.
                        if (manager.isMinimalMode) {
                            defaultTimeBar.hideScrubber(true);
                        } else {
                            int mode = manager.uxState;
                            if (mode == 1) {
                                defaultTimeBar.hideScrubber(false);
                            } else if (mode != 3) {
                                defaultTimeBar.showScrubber();
                            }
                        }
                    }
                }
                for (View viewGroup : manager.shownButtons) {
                    boolean shouldHide;
                    if (manager.isMinimalMode) {
                        int viewId = viewGroup.getId();
                        // Bottom bar and seek buttons are hidden in minimal mode
                        shouldHide = viewId == R.id.exo_bottom_bar ||
                            viewId == R.id.exo_prev ||
                            viewId == R.id.exo_next ||
                            viewId == R.id.exo_rew ||
                            viewId == R.id.exo_rew_with_amount ||
                            viewId == R.id.exo_ffwd ||
                            viewId == R.id.exo_ffwd_with_amount;
                    } else {
                        shouldHide = false;
                    }
                    viewGroup.setVisibility(shouldHide ? View.INVISIBLE : View.VISIBLE);
                }
                break;
            }
            default:
                moveViewsToOverflow();
                break;
        }
    }

    /**
     * Rebuilds the split between basic and extra controls from scratch: first returns every
     * overflowed view to the front of the basic controls, then measures the basic row and, if it
     * is too wide, moves leading children into the extra controls until the rest fits. Each
     * container's last child is never moved.
     */
    private void moveViewsToOverflow() {
        if (manager.basicControls == null || manager.extraControls == null) {
            return;
        }

        int availableWidth = manager.playerControlView.getWidth() - manager.playerControlView.getPaddingLeft() - manager.playerControlView.getPaddingRight();
        int lastIndex;
        // Taking the second-to-last child each time and inserting at index 0 restores the original
        // order: extra [A,B,X] moves B, then A, giving basic [A,B,...] and leaving X.
        if (manager.extraControls.getChildCount() > 1) {
            do {
                View removedView = manager.extraControls.getChildAt(lastIndex = manager.extraControls.getChildCount() - 2);
                manager.extraControls.removeViewAt(lastIndex);
                manager.basicControls.addView(removedView, 0);
            } while (manager.extraControls.getChildCount() > 1);
        }

        // Hidden before measuring, so the overflow button only comes back when the row overflows.
        if (manager.overflowShowButton != null) {
            manager.overflowShowButton.setVisibility(View.GONE);
        }

        // Starts from the time view and adds every basic child except the last, which is left out
        // of both the sum and the moves.
        int requiredWidth = StyledPlayerControlViewLayoutManager.getWidthWithMargins(manager.timeView);
        lastIndex = manager.basicControls.getChildCount() - 1;
        // sum the widths of the basic controls
        for (int i = 0; i < lastIndex; ++i) {
            requiredWidth += StyledPlayerControlViewLayoutManager.getWidthWithMargins(manager.basicControls.getChildAt(i));
        }

        if (requiredWidth > availableWidth) {
            if (manager.overflowShowButton != null) {
                manager.overflowShowButton.setVisibility(View.VISIBLE);
                // Showing the overflow button adds its width to what must be freed.
                requiredWidth += StyledPlayerControlViewLayoutManager.getWidthWithMargins(manager.overflowShowButton);
            }

            // Move leading children to the extra controls until the rest fits
            ArrayList<View> movedViewGroups = new ArrayList<>();
            // Example: available 400, required 520, children 100, 80, 60; removing the first
            // leaves 420, the second 340, so two views move.
            for (int i = 0; i < lastIndex; ++i) {
                View viewGroup = manager.basicControls.getChildAt(i);
                requiredWidth -= StyledPlayerControlViewLayoutManager.getWidthWithMargins(viewGroup);
                movedViewGroups.add(viewGroup);
                if (requiredWidth <= availableWidth) {
                    break;
                }
            }

            if (!movedViewGroups.isEmpty()) {
                manager.basicControls.removeViews(0, movedViewGroups.size());
                for (int i = 0; i < movedViewGroups.size(); ++i) {
                    View view = movedViewGroups.get(i);
                    // Each moved view goes just before the extra controls' last child, so the
                    // moved views keep their order.
                    int positionToAddAt = manager.extraControls.getChildCount() - 1;
                    manager.extraControls.addView(view, positionToAddAt);
                }
            }
        } else if (manager.extraControlsScrollView != null && manager.extraControlsScrollView.getVisibility() == View.VISIBLE && !manager.overflowHideAnimator.isStarted()){
            manager.overflowShowAnimator.cancel();
            manager.overflowHideAnimator.start();
        }
    }
}
