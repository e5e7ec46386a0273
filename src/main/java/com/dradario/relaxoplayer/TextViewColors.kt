package com.dradario.relaxoplayer

import android.widget.TextView
import androidx.core.content.ContextCompat

/** Sets this text's colour from a colour resource of the activity. */
fun TextView.setTextColorFromRes(activity: PlayerActivity, colorRes: Int) {
    setTextColor(ContextCompat.getColor(activity, colorRes))
}
