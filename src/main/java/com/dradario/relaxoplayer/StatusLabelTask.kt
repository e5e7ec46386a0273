/*
 * Sets the activity's durationText to the given text and chooses its color from colorIndex.
 */
package com.dradario.relaxoplayer

class StatusLabelTask(val activity: PlayerActivity,
                      val text: String,
                      val colorIndex: Int) : Runnable {
    override fun run() {
        activity?.durationText?.text = text

        // Indexes 0 to 5 map in order to white_muted, ad_yellow, ad_red, ad_orange, limegreen and
        // static_label. Any other index, such as 6 or -1, still sets the text but leaves the
        // previous color.
        if (colorIndex == 0) activity?.durationText?.setTextColorFromRes(activity, R.color.white_muted)
        if (colorIndex == 1) activity?.durationText?.setTextColorFromRes(activity, R.color.ad_yellow)
        if (colorIndex == 2) activity?.durationText?.setTextColorFromRes(activity, R.color.ad_red)
        if (colorIndex == 3) activity?.durationText?.setTextColorFromRes(activity, R.color.ad_orange)
        if (colorIndex == 4) activity?.durationText?.setTextColorFromRes(activity, R.color.limegreen)
        if (colorIndex == 5) activity?.durationText?.setTextColorFromRes(activity, R.color.static_label)
    }
}
