package com.dradario.relaxoplayer;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

/** Small helpers that the runnables share. */
public final class Helpers {
    private Helpers() {
    }

    /** A builder that starts with first followed by second, for callers to append more. */
    public static StringBuilder concatBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /** Sets a text colour given as a colour resource. */
    public static void setTextColorRes(PlayerActivity activity, int colorRes, TextView textView) {
        textView.setTextColor(ContextCompat.getColor(activity, colorRes));
    }
}
