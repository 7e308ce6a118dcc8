package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Reminders are for later today: a run in the last minutes of a day waits for the next. */
    @Before
    public void notJustBeforeMidnight() throws InterruptedException {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long left = midnight.getTimeInMillis() - System.currentTimeMillis();
        if (left < 5 * 60 * 1000) {
            Thread.sleep(left + 1000);
        }
    }

    private static String entry(int minutesFromNow, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY)
                .format(new Date(System.currentTimeMillis() + minutesFromNow * 60 * 1000L));
        return "{\"time\":\"" + time + "\",\"date\":\"Morgen\",\"message\":\"" + message + "\"}";
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }

    @Test
    public void addDatesSetsTodaysAlarmsAndClearDatesCancelsThem() throws Exception {
        MainActivity activity = Page.start(new Intent());
        String dates = "[" + entry(2, "Restmüll") + "," + entry(3, "Papier") + "," + entry(24 * 60, "Glas") + "]";

        Page.request(activity, "mm://addDates/" + URLEncoder.encode(dates, "UTF-8"));
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetAlarmsService.class, service).create().startCommand(0, 1);
        assertEquals(2, alarms.getScheduledAlarms().size());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Restmüll", Page.lastNotification().extras.getString(Notification.EXTRA_TEXT));

        Page.request(activity, "mm://clearDates/");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("[]", prefs().getString("_dates", null));
    }

    @Test
    public void alertsJobRebuildsAlarmsFromDates() throws Exception {
        prefs().edit().putString("_dates", "[" + entry(5, "Bio") + "," + entry(-5, "vorbei") + "]").commit();

        AlertsJobService job = Robolectric.buildService(AlertsJobService.class).create().get();
        job.onStartJob(null);
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void simAlarmPostsNotification() throws Exception {
        MainActivity activity = Page.start(new Intent());
        Page.request(activity, "mm://simAlarm/" + URLEncoder.encode("{\"message\":\"Gelber Sack\",\"date\":\"Heute\"}", "UTF-8"));

        Notification notification = Page.lastNotification();
        assertEquals(MainActivity.CHANNEL_ID, notification.getChannelId());
        assertEquals("Heute", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gelber Sack", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unparsableDatesSetNoneAndJobStaysScheduled() throws Exception {
        Page.allowJobScheduling();
        prefs().edit().putString("_dates", "kaputt").commit();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);

        AlertsJobService.setupAlarms(app, () -> { });
        for (int i = 0; i < 100 && scheduler.getPendingJob(123) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(scheduler.getPendingJob(123));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
