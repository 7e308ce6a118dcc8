package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens the same named preferences file the app writes to.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }

    private static String json(String json) throws Exception {
        return URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void startKeepsInstallationAndLoadsPageAtHash() throws Exception {
        // Called before the start; the check on pending job 123 below depends on it.
        Page.allowJobScheduling();
        MainActivity activity = Page.start(new Intent().putExtra("url", "news/1").putExtra("noback", true));

        // The "noback" extra turns into the query and the "url" extra into the fragment.
        assertEquals("file:///android_asset/htdocs/index.html?noback=true#news/1", Page.lastLoaded(activity));
        String instId = prefs(activity).getString("instId", "");
        assertFalse(instId.isEmpty());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.CHANNEL_ID));
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(123));
        assertFalse(prefs(activity).getString("firebase_id", "").isEmpty());

        // A start without extras loads an empty fragment and keeps the first instId, showing it is
        // generated once and persisted.
        MainActivity again = Page.start(new Intent());
        assertEquals("file:///android_asset/htdocs/index.html#", Page.lastLoaded(again));
        assertEquals(instId, prefs(again).getString("instId", ""));
    }

    @Test
    public void deviceDataAndRegistrationId() throws Exception {
        MainActivity activity = Page.start(new Intent());

        // substring(4) strips the "200 " status before the JSON.
        JSONObject device = new JSONObject(Page.request(activity, "mm://device/").substring(4));
        assertEquals("35", device.getString("SDK_INT"));
        assertEquals("9.16.4", device.getString("app_version"));
        JSONObject regId = new JSONObject(Page.request(activity, "mm://getRegId/").substring(4));
        assertEquals(prefs(activity).getString("firebase_id", null), regId.getString("devicetoken"));
    }

    @Test
    public void storedRegistrationIdIsDroppedAfterExpiry() {
        Context context = RuntimeEnvironment.getApplication();
        // A stored id whose expiry lies a minute ahead survives a start; once the expiry is moved
        // into the past, the next start replaces it.
        prefs(context).edit().putString("firebase_id", "old").putInt("1.1", 1075)
                .putLong("onServerExpirationTimeMs", System.currentTimeMillis() + 60000).commit();
        Page.start(new Intent());
        assertEquals("old", prefs(context).getString("firebase_id", ""));

        prefs(context).edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
        Page.start(new Intent());
        assertNotEquals("old", prefs(context).getString("firebase_id", ""));
    }

    @Test
    public void keyValueStore() throws Exception {
        MainActivity activity = Page.start(new Intent());

        // saveData answers an empty object, loadData echoes key and value, a deleted key loads as
        // null, and a body without a key gets status 400 with an empty body.
        assertEquals("200 {}", Page.request(activity, "mm://saveData/" + json("{\"key\":\"ort\",\"value\":{\"city_id\":\"7\"}}")));
        assertEquals("200 {\"key\":\"ort\",\"value\":{\"city_id\":\"7\"}}", Page.request(activity, "mm://loadData/" + json("{\"key\":\"ort\"}")));
        Page.request(activity, "mm://delData/" + json("{\"key\":\"ort\"}"));
        assertEquals("200 {\"key\":\"ort\",\"value\":null}", Page.request(activity, "mm://loadData/" + json("{\"key\":\"ort\"}")));
        assertEquals("400 ", Page.request(activity, "mm://loadData/" + json("{}")));
    }

    @Test
    public void concurrentRequestsEachGetTheirOwnAnswer() throws Exception {
        // Two threads each load their own key; an answer that carries the other key would mean
        // replies crossed between concurrent requests.
        MainActivity activity = Page.start(new Intent());
        AtomicReference<String> wrong = new AtomicReference<>();
        Thread other = new Thread(() -> loadRepeatedly(activity, "a", wrong));
        other.start();
        loadRepeatedly(activity, "b", wrong);
        other.join();
        assertNull(wrong.get());
    }

    private static void loadRepeatedly(MainActivity activity, String key, AtomicReference<String> wrong) {
        try {
            // Up to 2000 rounds, stopping early once either thread has recorded a mismatch.
            for (int i = 0; i < 2000 && wrong.get() == null; i++) {
                String answer = Page.request(activity, "mm://loadData/" + json("{\"key\":\"" + key + "\"}"));
                if (!answer.startsWith("200 {\"key\":\"" + key + "\"")) {
                    wrong.set(key + ": " + answer);
                }
            }
        } catch (Exception e) {
            wrong.set(e.toString());
        }
    }

    @Test
    public void pickedPictureGoesToPageAsJpeg() throws Exception {
        MainActivity activity = Page.start(new Intent());
        // A PNG goes in, while the page expects "file.jpg", so the test shows the picture is
        // re-encoded.
        File image = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // getPicture answers at once; the picture itself arrives later through receivePicture,
        // after the chooser result.
        assertEquals("200 {}", Page.request(activity, "mm://getPicture/"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        // Imitates the chooser returning the file's URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        assertTrue(Page.lastLoaded(activity).startsWith("javascript:receivePicture('file.jpg', '"));
    }

    /**
     * Minimal chooser parameters with a single accepted type.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    @Test
    public void fileUploadHandsChosenUriToPage() {
        MainActivity activity = Page.start(new Intent());
        // Array holder, since the lambda may only capture effectively final variables.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;

        // True means the activity took over the callback and will answer it with the chosen URIs.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, accepting("application/pdf")));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/pdf", started.intent.getType());
        Uri uri = Uri.parse("content://docs/plan.pdf");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(uri, chosen[0][0]);
    }

    @Test
    public void fileChooserForImagesIsDeclined() {
        MainActivity activity = Page.start(new Intent());
        // Image types are declined: the method returns false and starts no activity.
        assertFalse(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, uris -> { }, accepting("image/*")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sharingStartsSendChooser() throws Exception {
        MainActivity activity = Page.start(new Intent());

        // With a value the shared text is that value; with an empty object it falls back to the
        // sharing_msg resource.
        Page.request(activity, "mm://sharing/" + json("{\"value\":\"Abfuhr morgen\",\"title\":\"Teilen\"}"));
        // The started activity is the chooser, and the send intent is wrapped in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Abfuhr morgen", send.getStringExtra(Intent.EXTRA_TEXT));

        Page.request(activity, "mm://sharing/" + json("{}"));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.sharing_msg), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksAndSettings() throws Exception {
        MainActivity activity = Page.start(new Intent());

        Page.request(activity, "mm://launchBrowser/" + json("{\"url\":\"https://example.org/termine\"}"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/termine", view.getDataString());

        Page.request(activity, "mm://launchBrowser/" + json("{\"url\":\"mm://energy-settings\"}"));
        Intent energy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, energy.getAction());
        assertEquals("package:" + activity.getPackageName(), energy.getDataString());

        Page.request(activity, "mm://launchBrowser/" + json("{\"url\":\"mm://alert-settings\"}"));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageAlertsShowDialogs() {
        MainActivity activity = Page.start(new Intent());
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // The receiver flags whether the dialog confirmed the result.
        JsResult result = new JsResult(r -> confirmed[0] = true);

        // Markup in the alert text is stripped, and the dialog gets the title "Hinweis".
        chrome.onJsAlert(activity.webView, "file:///android_asset/htdocs/index.html#news", "Kein <b>Netz</b>", result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hinweis", shadowOf(dialog).getTitle().toString());
        assertEquals("Kein Netz", shadowOf(dialog).getMessage().toString());

        // The settings/finish fragment shows the energy-saving question instead, and the result
        // stays unconfirmed until the user answers.
        chrome.onJsAlert(activity.webView, "file:///android_asset/htdocs/index.html#settings/finish", "", result);
        assertEquals(activity.getString(R.string.energysaving_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(confirmed[0]);
    }

    @Test
    public void noEnergyQuestionWhenExempt() {
        MainActivity activity = Page.start(new Intent());
        // When the app is already exempt, no dialog appears and the result is confirmed at once.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        boolean[] confirmed = new boolean[1];

        shadowOf(activity.webView).getWebChromeClient().onJsAlert(activity.webView,
                "file:///android_asset/htdocs/index.html#settings/finish", "", new JsResult(r -> confirmed[0] = true));
        assertTrue(confirmed[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAndClose() throws Exception {
        MainActivity inPage = Page.start(new Intent().putExtra("url", "news/1"));
        inPage.onBackPressed();
        assertEquals("javascript:$('.header-close').click();", Page.lastLoaded(inPage));
        assertFalse(inPage.isFinishing());

        MainActivity atHome = Page.start(new Intent().putExtra("url", "home"));
        atHome.onBackPressed();
        assertTrue(atHome.isFinishing());

        MainActivity closing = Page.start(new Intent());
        Page.request(closing, "mm://close/");
        assertTrue(closing.isFinishing());
    }
}
