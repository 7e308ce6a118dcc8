/*
 * Turns a JSON list of timed reminders into broadcast alarms for AlarmReceiver, and cancels them
 * again. Both public methods build their intents through alarmIntent, so the PendingIntent that
 * removeScheduledNotifications looks up for a request code matches the one
 * createScheduledNotificationsForToday registered. The stored count is the only state the two
 * calls share: creating continues numbering from it, and removing walks codes 0 up to it and then
 * resets it.
 */
package de.branetia.mymuell;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import de.branetia.mymuell.alarm.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets today's pickup reminders as alarms that AlarmReceiver turns into notifications. Each
 * alarm gets its own request code; how many were set is kept in the preferences under
 * "_alarmCount", so that removeScheduledNotifications can cancel them all.
 */
public class AlarmHelper {
    /**
     * Holds how many request codes are in use; reset only by removeScheduledNotifications.
     */
    private static final String PROPERTY_ALARM_COUNT = "_alarmCount";

    /**
     * Sets an alarm for each entry {"time":"yyyy-MM-dd HH:mm","date":..,"message":..} whose time
     * falls later today. Entries of other days, past times and entries that don't parse set none.
     */
    public static void createScheduledNotificationsForToday(Context context, JSONArray dates) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY);
        Date now = new Date();
        // Today's date as text; an entry counts as today's only when its time string begins with
        // exactly this prefix.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(now);
        SharedPreferences prefs = preferences(context);
        // Numbering continues from the stored count, so a second call without a removal in between
        // does not reuse codes; with 3 stored, the next alarms get codes 3, 4 and so on.
        int count = prefs.getInt(PROPERTY_ALARM_COUNT, 0);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);

        for (int i = 0; i < dates.length(); i++) {
            try {
                JSONObject entry = dates.getJSONObject(i);
                String time = entry.getString("time");
                Date at = format.parse(time);
                // A missing "time" or an unparseable one throws before this check. A time equal to
                // now is dropped, because after() is strict.
                if (!time.startsWith(today) || !at.after(now)) {
                    continue;
                }
                Intent intent = alarmIntent(context);
                intent.putExtra("message", entry.optString("message"));
                intent.putExtra("date", entry.optString("date"));
                // Extras don't make PendingIntents distinct, so the request code does; with a
                // shared code, FLAG_UPDATE_CURRENT would overwrite the earlier alarm's message and
                // date.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, count, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // From Android 12, without the exact-alarm permission, setExact would throw, so an
                // inexact alarm that the system may delay is set instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTime(), pendingIntent);
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTime(), pendingIntent);
                }
                // Only an alarm actually set uses up a code, which keeps the codes gap-free from 0
                // for the removal loop.
                count++;
                Log.d("AlarmHelper", "alarm at " + time + ": " + entry.optString("message"));
            } catch (Exception e) {
                // One bad entry is logged and skipped without stopping the rest of the list.
                Log.e("AlarmHelper", "entry " + i + " skipped", e);
            }
        }
        prefs.edit().putInt(PROPERTY_ALARM_COUNT, count).apply();
    }

    /** Cancels every alarm that createScheduledNotificationsForToday set. */
    public static void removeScheduledNotifications(Context context) {
        SharedPreferences prefs = preferences(context);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        int count = prefs.getInt(PROPERTY_ALARM_COUNT, 0);
        for (int i = 0; i < count; i++) {
            // FLAG_NO_CREATE returns null instead of creating an intent when no matching one
            // exists, so codes without a live PendingIntent are passed over.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, alarmIntent(context),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                // Cancelling the PendingIntent as well as the alarm drops its registration, so a
                // later FLAG_NO_CREATE lookup for this code finds nothing.
                pendingIntent.cancel();
            }
        }
        // The next create call starts again at code 0.
        prefs.edit().putInt(PROPERTY_ALARM_COUNT, 0).apply();
    }

    /**
     * The component and action must stay identical for both methods, since intent matching ignores
     * extras but compares these.
     */
    private static Intent alarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(MainActivity.ACTION);
        return intent;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }
}
