package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Asserts the notification's texts and opens it: the page it shows. */
    private static String open(Notification notification, String title, String message) {
        assertEquals(MainActivity.CHANNEL_ID, notification.getChannelId());
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        return Page.lastLoaded(Page.start(open));
    }

    @Test
    public void pushBroadcastPostsNotificationOpeningItsPage() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Neuigkeit").putExtra("message", "Wertstoffhof zu").putExtra("url", "news/1"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("file:///android_asset/htdocs/index.html#news/1", open(Page.lastNotification(), "Neuigkeit", "Wertstoffhof zu"));
    }

    @Test
    public void simPNPostsNotificationOpeningItsPage() throws Exception {
        MainActivity activity = Page.start(new Intent());
        Page.request(activity, "mm://simPN/" + URLEncoder.encode("{\"title\":\"Test\",\"message\":\"Hallo\",\"url\":\"news/2\"}", "UTF-8"));

        assertEquals("file:///android_asset/htdocs/index.html#news/2", open(Page.lastNotification(), "Test", "Hallo"));
    }
}
