/*
 * When the watched view gains focus, smoothly scrolls the scroll view down to the bottom edge of
 * the given EditText so the field stays visible. Losing focus does nothing.
 */
package com.dradario.relaxoplayer;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

/**
 * OnFocusChangeListener that, on gaining focus, smoothly scrolls the ScrollView
 * to the bottom of the given EditText.
 */
public final class ScrollOnFocusListener implements View.OnFocusChangeListener {
    public final ScrollView scrollView;
    public final EditText editText;
    public final int mode;

    public ScrollOnFocusListener(ScrollView scrollView, EditText editText, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Every mode scrolls the same way. getBottom is the field's bottom in its parent's
        // coordinates.
        switch (mode) {
            case 0:
                if (hasFocus) scrollView.smoothScrollTo(0, editText.getBottom());
                break;
            default:
                if (hasFocus) scrollView.smoothScrollTo(0, editText.getBottom());
                break;
        }
    }
}
