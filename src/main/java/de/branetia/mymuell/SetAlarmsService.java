/*
 * Rebuilds today's scheduled notifications from the "_dates" preference each time the service is
 * started, then stops itself. It ensures the notification channel exists, clears existing
 * scheduled notifications unless the intent is null or carries clearFirst set to false, and passes
 * the stored dates to AlarmHelper. A missing preference yields an empty array.
 */
package de.branetia.mymuell;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;

public class SetAlarmsService extends Service {
    private static final String TAG = "MyService";

    @Override
    public void onStart(Intent intent, int startId) {
        MainActivity.createNotificationChannel(this);

        SharedPreferences settings = getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);

        //Alert-Notifications für jeden Abfuhr Clearen
        if(intent != null && intent.getBooleanExtra("clearFirst", true)) {
            AlarmHelper.removeScheduledNotifications(getApplicationContext());
        }

        try {

            //Prüfen ob irgendwelche Abfuhren bei den Eingestellten Erinnerungen dabei sind
            JSONArray dates = new JSONArray(settings.getString("_dates", "[]"));
            AlarmHelper.createScheduledNotificationsForToday(getApplicationContext(), dates);
        } catch (Exception err) {
            Log.e("STARTUPDATES", String.valueOf(err.getMessage()));
        }
        // Passing startId stops the service only if no newer start request has arrived since this
        // one.
        stopSelf(startId);
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
