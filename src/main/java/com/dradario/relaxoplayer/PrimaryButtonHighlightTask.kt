/*
 * Highlights the primary tab that matches the current media index. Index 0 makes primary_a and
 * epg1Text active, and any index of 1 or more makes primary_b and epgB1Text active. The active tab
 * gets bedrock_highlight_torq text on the active rounded background, and the other tab gets
 * bedrock_highlight on the plain one. A negative index changes nothing.
 */
package com.dradario.relaxoplayer

import android.widget.TextView

class PrimaryButtonHighlightTask(val activity: PlayerActivity) : Runnable {
    override fun run() {
        val a = activity.topBar.findViewById<TextView>(R.id.primary_a)
        val b = activity.topBar.findViewById<TextView>(R.id.primary_b)

        if(PlayerActivity.currentMediaIndex == 0) {
            // Each tab is null-checked on its own, so a top bar missing one tab still restyles the
            // other.
            if (a != null) {
                a.setTextColorFromRes(activity, R.color.bedrock_highlight_torq)
                a.background =
                    activity.resources.getDrawable(R.drawable.rounded_square_active_styled)
            }
            if (b != null) {
                b.setTextColorFromRes(activity, R.color.bedrock_highlight )
                b.background = activity.resources.getDrawable(R.drawable.rounded_square_styled)
            }

            // The EPG labels are activity fields and are styled without null checks, even when
            // both tabs are absent.
            activity.epg1Text.setTextColorFromRes(
                activity,
                R.color.bedrock_highlight_torq
            )



            activity.epgB1Text.setTextColorFromRes(
                activity,
                R.color.bedrock_white_muted
            )
        } else if (PlayerActivity.currentMediaIndex >= 1) {


            // Safe calls give the same skip-if-absent behaviour as the explicit checks in the
            // index 0 branch.
            b?.setTextColorFromRes(activity, R.color.bedrock_highlight_torq)
            b?.background = activity.resources.getDrawable(R.drawable.rounded_square_active_styled)

            a?.setTextColorFromRes(activity, R.color.bedrock_highlight)
            a?.background = activity.resources.getDrawable(R.drawable.rounded_square_styled)

            // Here the inactive epg1Text turns white, whereas the inactive epgB1Text in the index
            // 0 branch gets bedrock_white_muted.
            activity.epg1Text.setTextColorFromRes(activity, R.color.white)

            activity.epgB1Text.setTextColorFromRes(activity, R.color.bedrock_highlight_torq)


        }
    }
}
