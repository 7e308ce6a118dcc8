package de.branetia.mymuell.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.branetia.mymuell.GcmBroadcastReceiver;

/**
 * Fires at a reminder's time and posts its notification: the pickup date as title and the
 * message as text. Tapping it opens MainActivity.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notification = new Intent();
        notification.putExtra("title", intent.getStringExtra("date"));
        notification.putExtra("message", intent.getStringExtra("message"));
        new GcmBroadcastReceiver().createPN(context, notification);
    }
}
