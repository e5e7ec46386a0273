/*
 * Shows a text in the player view's error message area when run, with mode choosing the form.
 */
package com.dradario.relaxoplayer;

public final class ErrorMessageRunnable implements Runnable {
    public final String text;
    public ErrorMessageRunnable(String text, int whichMode) {
        this.text = text;
        this.mode = whichMode;
    }
    public final int mode;
    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 calls setIconJolt first, then sets the text together with its icon.
            case 0:
                String message = text;
                PlayerActivity.playerView.setIconJolt();
                PlayerActivity.playerView.setExoErrorMessageTextAndIcon(message);
                break;
            default:
                // Any other mode puts a plus sign before the text and adds a second line with a
                // fixed label.
                PlayerActivity.playerView.setExoErrorMessageText("+" + text + " "+ '\n' +"Logo Detection Respite");
                break;
        }
    }
}
