package com.dradario.relaxoplayer;

import android.view.View;

/** Shows the name of the slot's channel that playback is moving to. */
public final class ChannelLabelTask implements Runnable {
    private final String label;

    public ChannelLabelTask(String label) {
        this.label = label;
    }

    @Override
    public void run() {
        PlayerActivity activity = PlayerActivity.instance;
        if (activity != null && activity.channelNameText != null) {
            activity.channelNameText.setText(label);
            activity.channelNameText.setVisibility(View.VISIBLE);
        }
    }
}
