/*
 * Sets the wrapped activity's window brightness by reading the window layout attributes, changing
 * screenBrightness and writing them back; savedBrightness starts at -1.
 */
package com.dradario.relaxoplayer;

import android.app.Activity;
import android.view.WindowManager;

class BrightnessControl {
	// To hold previous brightness
	public int savedBrightness = -1;

	public final Activity activity;
	
	public BrightnessControl(Activity activity) {
		this.activity = activity;
	}

	public final void setBrightness(float d) {
		WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
		layout.screenBrightness = d;
		activity.getWindow().setAttributes(layout);
	}
}
