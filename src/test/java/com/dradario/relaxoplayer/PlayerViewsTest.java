package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewsTest {

    static CustomPlayerView inflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        CustomPlayerView view = new CustomPlayerView(activity, Robolectric.buildAttributeSet()
            .addAttribute(androidx.media3.ui.R.attr.player_layout_id, "@layout/player_view_custom").build());
        root.addView(view);
        return view;
    }

    @Test
    public void messageShowsOnTheVideoWithItsIconAndClearsItself() {
        CustomPlayerView view = inflate();
        view.setIconJolt();
        view.setExoErrorMessageTextAndIcon("JOLTING YOU NOW");
        TextView message = view.findViewById(androidx.media3.ui.R.id.exo_error_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("JOLTING YOU NOW", message.getText().toString());
        assertEquals(View.VISIBLE, view.messageIcon.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.GONE, view.messageIcon.getVisibility());
        assertTrue(view.findViewById(androidx.media3.ui.R.id.exo_controller) instanceof StyledPlayerControlView);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
    }
}
