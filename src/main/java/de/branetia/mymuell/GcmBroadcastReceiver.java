/*
 * Builds and posts a notification from an intent's title, message and url extras; AlarmReceiver
 * calls createPN directly with an intent it filled itself, so the method reads nothing beyond
 * those three extras.
 */
package de.branetia.mymuell;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

/**
 * Receives push messages (extras "title", "message" and "url") and posts them as notifications
 * on MainActivity.CHANNEL_ID; tapping one opens MainActivity at that url.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        createPN(context, intent);
    }

    public void createPN(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String url = intent.getStringExtra("url");
        Log.d("PUSH", title + ": " + message + " (" + url + ")");
        // From Android 8, a notification posted to a channel that does not exist is not shown, so
        // the channel is created first.
        MainActivity.createNotificationChannel(context);

        // Equal title, message and url give the same id, so a repeat replaces the earlier
        // notification. As the request code, the id also keeps each distinct notification's url in
        // its own PendingIntent. Objects.hash accepts null extras.
        int id = Objects.hash(title, message, url);
        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("url", url);
        // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP brings an
        // open MainActivity to the front instead of stacking another.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, MainActivity.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }
}
