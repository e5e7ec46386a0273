/*
 * Handles layout changes for three kinds of target chosen by mode. Mode 0 decides whether the
 * control layout manager should be in minimal mode and rechecks overflow. Mode 1 keeps an open
 * movement menu popup placed after a resize. Any other mode forwards the call to a
 * StyledPlayerControlView. The target is held as Object and cast per mode, so mode and target type
 * must match or the cast throws.
 */
package com.dradario.relaxoplayer;

import android.view.View;
import android.view.ViewGroup;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final Object target;
    public final int mode;

    public LayoutChangeListener(int mode, Object target){
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        switch (mode) {
            case 0:
                StyledPlayerControlViewLayoutManager manager = (StyledPlayerControlViewLayoutManager) target;
                // Width available inside the padding
                int extraSpaceBeforeFirst = manager.playerControlView.getWidth() - manager.playerControlView.getPaddingLeft() - manager.playerControlView.getPaddingRight();
                // Height available inside the padding
                int extraSpaceOnEachTopOrBottom = manager.playerControlView.getHeight() - manager.playerControlView.getPaddingBottom() - manager.playerControlView.getPaddingTop();

                // Center controls' width with margins minus their own horizontal padding; with no
                // center controls the padding term is 0.
                int fixedButtonsWidth =
                    StyledPlayerControlViewLayoutManager.getWidthWithMargins(manager.centerControls)
                        - (manager.centerControls == null
                        ? 0
                        : manager.centerControls.getPaddingLeft() + manager.centerControls.getPaddingRight());
                // Same measure vertically: height plus top and bottom margins (only when the
                // params carry margins) minus vertical padding, or 0 when there are no center
                // controls.
                int fixedButtonsHeight =
                    (manager.centerControls == null ? 0 : manager.centerControls.getHeight())
                        + (manager.centerControls == null
                        ? 0
                        : (manager.centerControls.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                        ? ((ViewGroup.MarginLayoutParams) manager.centerControls.getLayoutParams()).topMargin
                        + ((ViewGroup.MarginLayoutParams) manager.centerControls.getLayoutParams()).bottomMargin
                        : 0))
                        - (manager.centerControls == null
                        ? 0
                        : manager.centerControls.getPaddingTop() + manager.centerControls.getPaddingBottom());

                // The secondary row needs the larger of the center controls' width and the time
                // view plus the overflow button.
                int secondaryButtonsWidth =
                    Math.max(
                        fixedButtonsWidth,
                        StyledPlayerControlViewLayoutManager.getWidthWithMargins(manager.timeView)
                            + StyledPlayerControlViewLayoutManager.getWidthWithMargins(manager.overflowShowButton));

                // Bottom bar height with its margins, counted twice in the height test below.
                int extraSpaceNeededForSecondarySubButton = manager.bottomBar == null
                    ? 0
                    : manager.bottomBar.getHeight()
                    + (manager.bottomBar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) manager.bottomBar.getLayoutParams()).topMargin
                    + ((ViewGroup.MarginLayoutParams) manager.bottomBar.getLayoutParams()).bottomMargin
                    : 0);

                boolean shouldHideTransparentControlBackgrounds;
                // Minimal mode is chosen when the inner width is no more than the secondary width,
                // or the inner height cannot hold the center controls plus twice the bottom bar;
                // e.g. inner height 300, center 120, bar 90 gives 120+180=300, and 300<=300
                // selects minimal mode.
                if (extraSpaceBeforeFirst <= secondaryButtonsWidth || extraSpaceOnEachTopOrBottom <= fixedButtonsHeight + extraSpaceNeededForSecondarySubButton * 2) {
                    shouldHideTransparentControlBackgrounds = true;
                } else {
                    shouldHideTransparentControlBackgrounds = false;
                }

                // Only a change of state posts action 5, so repeated layouts with the same result
                // queue no visibility work; posting runs it later on the UI thread instead of
                // inside this callback.
                if (manager.isMinimalMode != shouldHideTransparentControlBackgrounds) {
                    manager.isMinimalMode = shouldHideTransparentControlBackgrounds;
                    v.post(new LayoutUpdateRunnable(manager, 5));
                }

                if (r - l != oldR - oldL) {
                    // Re-check the overflow when the width has changed.
                    if (!manager.isMinimalMode) {
                        // Action 6 reaches LayoutUpdateRunnable's default branch, which rebuilds
                        // the overflow split; minimal mode skips it.
                        v.post(new LayoutUpdateRunnable(manager, 6));
                    }
                }
                break;
            case 1:
                StyledMovementButtonMenu menuLayout = (StyledMovementButtonMenu) target;
                if ((r - l != oldR - oldL) || (b - t != oldB - oldT)) {
                    if (menuLayout.mainPopup.isShowing()) {
                        menuLayout.resizeMovementWindow(false);
                        // Negative y of the popup's height plus settingsOffset puts it above the
                        // anchor, x right-aligns it to the menu's width; -1 for width and height
                        // keeps the popup's current size.
                        int yOffset = -menuLayout.mainPopup.getHeight() - menuLayout.settingsOffset;
                        int xOffset = menuLayout.getWidth() - menuLayout.mainPopup.getWidth() - menuLayout.settingsOffset;
                        menuLayout.mainPopup.update(v, xOffset, yOffset, -1, -1);
                    }
                }
                break;
            default:
                ((StyledPlayerControlView) target).onLayoutChange(v, l, t, r, b, oldL, oldT, oldR, oldB);
                break;
        }
    }
}
