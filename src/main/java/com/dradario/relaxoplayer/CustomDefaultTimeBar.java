package com.dradario.relaxoplayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.media3.ui.DefaultTimeBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Extended {@link DefaultTimeBar} to allow reverting to direct clicking,
 * while requiring accuracy for dragging.
 */
class CustomDefaultTimeBar extends DefaultTimeBar {
	public Rect scrubberRect;
	public int downX;
	public boolean scrubbing;
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// A press is accepted only within 24 dp of the scrubber's right edge. Farther presses are
		// swallowed and never reach the base class.
		if (event.getAction() == MotionEvent.ACTION_DOWN && scrubberRect != null) {
			scrubbing = false;
			downX = (int) event.getX();
			// Require accuracy when grabbing
			if (Math.abs(scrubberRect.right - downX) > Utils.dpToPx(24)) {
				return true;
			} else {
				scrubbing = true;
			}
		}
		// Drop through to if not already scrubbing above
		if (!scrubbing && event.getAction() == MotionEvent.ACTION_MOVE && scrubberRect != null) {
			// Check if we've started scrubbing, ignore actual move
			if (Math.abs((int) event.getX() - downX) > Utils.dpToPx(6)) {
				// Moves within 6 dp are swallowed. Past that, scrubbing starts at position 0 and
				// the move passes to the base class.
				scrubbing = true;
				try {
					// This depends on the private startScrubbing(long). If it cannot be found or
					// called, the error is printed and touches still pass on.
					Method method = DefaultTimeBar.class.getDeclaredMethod("startScrubbing", long.class);
					method.setAccessible(true);
					method.invoke(this, 0L);
				} catch (NoSuchMethodException | SecurityException |
								 IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	@SuppressWarnings("unused")
	public CustomDefaultTimeBar(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, attributeSet, 0);
	}
	
	public CustomDefaultTimeBar(Context context, AttributeSet attributeSet,
			AttributeSet attributeSet2, int i) {
		super(context, attributeSet, 0, attributeSet2, 0);
		// Get reference to known private field
		try {
			Field field = DefaultTimeBar.class.getDeclaredField("scrubberBar");
			field.setAccessible(true);
			// This holds the base class's own Rect, so it follows the scrubber's current bounds.
			// If the lookup fails it stays null, and every touch goes straight to the base class.
			scrubberRect = (Rect) field.get(this);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	// Not meant to be used; always fails
	public CustomDefaultTimeBar() {
		super(null);
		throw null;
	}
}
