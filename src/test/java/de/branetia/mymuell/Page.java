package de.branetia.mymuell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Plays the page: starts MainActivity and sends mm:// requests the ways the page does. */
final class Page {
    private Page() {
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A request through the WebViewClient, as fetch() sends it: "<status> <body>". */
    static String request(MainActivity activity, String url) throws IOException {
        WebResourceResponse response = shadowOf(activity.webView).getWebViewClient()
                .shouldInterceptRequest(activity.webView, url);
        String body = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        return status + " " + body;
    }

    /** The URL the activity loaded last: the page, or JavaScript sent to it. */
    static String lastLoaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Waits for JavaScript starting with prefix, which a request thread sends to the page. */
    static String awaitLoaded(MainActivity activity, String prefix) throws InterruptedException {
        for (int i = 0; i < 200 && !String.valueOf(lastLoaded(activity)).startsWith(prefix); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return lastLoaded(activity);
    }

    /** The notification posted last. */
    static Notification lastNotification() {
        List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
        return all.get(all.size() - 1);
    }

    /** The map a MapView hands to its getMapAsync callbacks. */
    static GoogleMap mapOf(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** AlertsJobService schedules at most once a minute, in a static that outlives one test. */
    static void allowJobScheduling() throws ReflectiveOperationException {
        Field setup = AlertsJobService.class.getDeclaredField("setup");
        setup.setAccessible(true);
        setup.setLong(null, 0);
    }
}
