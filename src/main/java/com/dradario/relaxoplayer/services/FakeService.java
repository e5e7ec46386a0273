/*
 * Runs briefly as a started service that cannot be bound. On Android O and later it builds a
 * notification on channel "112", enters the foreground with it, then at once leaves the
 * foreground. On every version it then calls stopSelf and returns the default start mode.
 */
package com.dradario.relaxoplayer.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dradario.relaxoplayer.R;

public class FakeService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("tag", "fake service started");

        Notification notification = new Notification(0, null, System.currentTimeMillis());
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                .setContentTitle("adjammer active")
                .setContentText("stream audio is being fingerprinted for ad detection");

        Notification not = builder.build();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "112")
                   .setContentTitle("adjammer active")
                   .setContentText("stream audio fingerprinting")
                   .setSmallIcon(R.drawable.media3_notification_small_icon);
            not = builder.build();
            // The start id given by the system doubles as the notification id.
            startForeground(startId, not);

            // Passing true also removes the notification as the service leaves the foreground.
            stopForeground(true);
        }
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
