/*
 * Drives the app under Robolectric from system properties and prints what each step causes. After
 * every request the main looper is idled, then follow drains new side effects: it runs started
 * services, reprints the alarm list when its size changes, opens each new notification as a tap
 * would, and builds and taps any started map screen. The counters notificationsSeen and alarmsSeen
 * keep output from repeating across requests.
 */
package de.branetia.mymuell;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * The start, not a test: runs MainActivity under Robolectric with the optional "url" extra, sends
 * each request of the system property "requests" (mm:// URLs apart by spaces) through its
 * WebViewClient as the page does, and prints each answer, the JavaScript sent to the page, the
 * activities and services started, the alarms set and the notifications posted. Started map
 * activities run too: MapActivity's first marker and MapPointActivity's map centre are tapped.
 * The word "fire-alarm" among the requests fires the next alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's alarm manager; both fire-alarm and follow read its scheduled list.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Index of the first posted notification not yet printed.
     */
    private int notificationsSeen;
    /**
     * Alarm count last printed; the list is printed again only when the size differs, so a change
     * that keeps the size goes unreported.
     */
    private int alarmsSeen;

    @Test
    public void run() throws Exception {
        // Granted up front so MapActivity draws its markers at once instead of waiting for a
        // permission result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent();
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        MainActivity main = Page.start(intent);
        System.out.println("page: " + Page.lastLoaded(main));
        // With no "requests" property the split yields one empty string, which sends nothing but
        // still idles and follows, so side effects of the start itself are printed.
        for (String request : System.getProperty("requests", "").trim().split("\\s+")) {
            // Remembered so JavaScript is printed only when the last loaded URL changes.
            String js = Page.lastLoaded(main);
            if (request.equals("fire-alarm")) {
                System.out.println("> fire-alarm");
                // Needs at least one scheduled alarm, otherwise get(0) throws.
                alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
            } else if (!request.isEmpty()) {
                System.out.println("> " + request);
                System.out.println("< " + Page.request(main, request));
            }
            // Runs tasks posted to the main thread, such as page loads, before anything is
            // inspected.
            shadowOf(Looper.getMainLooper()).idle();
            if (!Page.lastLoaded(main).equals(js)) {
                System.out.println("js: " + Page.lastLoaded(main));
            }
            follow(main);
        }
    }

    private void follow(MainActivity main) {
        // Drains the queue of started services; each is created and run once with startId 1.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service: " + service.toUri(0));
            Robolectric.buildService(SetAlarmsService.class, service).create().startCommand(0, 1);
        }
        if (alarms.getScheduledAlarms().size() != alarmsSeen) {
            alarmsSeen = alarms.getScheduledAlarms().size();
            System.out.println("alarms set: " + alarmsSeen);
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // The saved intent is the one AlarmHelper filled, so its "message" extra is what
                // the alarm will show.
                Intent fires = shadowOf(alarm.operation).getSavedIntent();
                System.out.println("  at " + new java.util.Date(alarm.getTriggerAtMs()) + ": " + fires.getStringExtra("message"));
            }
        }
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (; notificationsSeen < posted.size(); notificationsSeen++) {
            Notification notification = posted.get(notificationsSeen);
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
            // A tap is imitated by starting MainActivity with the notification's content intent.
            System.out.println("  tapped, shows: " + Page.lastLoaded(Page.start(open)));
        }
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            System.out.println("activity: " + started.toUri(0));
            // An implicit intent has no component, so it gets an empty name and neither map branch
            // runs.
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (name.equals(MapActivity.class.getName())) {
                MapActivity map = Robolectric.buildActivity(MapActivity.class, started).setup().get();
                GoogleMap google = Page.mapOf(map.mapView);
                for (Marker marker : google.getMarkers()) {
                    System.out.println("  marker " + marker.getTitle() + " / " + marker.getSnippet() + " hue " + marker.getIcon().hue);
                }
                System.out.println("  camera zoom " + google.getCameraPosition().zoom);
                if (!google.getMarkers().isEmpty()) {
                    // Tapping the first marker's info window makes MapActivity start the place
                    // page, which is captured next.
                    google.clickInfoWindow(google.getMarkers().get(0));
                    Intent place = shadowOf(map).getNextStartedActivity();
                    System.out.println("  info window tapped, opens: " + place.toUri(0));
                    System.out.println("  which shows: " + Page.lastLoaded(Page.start(place)));
                }
            } else if (name.equals(MapPointActivity.class.getName())) {
                MapPointActivity picker = Robolectric.buildActivity(MapPointActivity.class, started).setup().get();
                GoogleMap google = Page.mapOf(picker.mapView);
                // Taps the camera target, the centre taken from resources, and passes the picker's
                // result back to the main activity.
                google.click(google.getCameraPosition().target);
                shadowOf(main).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
                System.out.println("  map tapped, js: " + Page.lastLoaded(main));
            }
        }
    }
}
