package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private ApiServer server;
    private MainActivity activity;
    private String instId;

    @Before
    public void startServerAndApp() throws Exception {
        server = new ApiServer(ApiServer.PORT);
        server.start();
        activity = Page.start(new Intent());
        instId = activity.getSharedPreferences(activity.getString(R.string.preferences_name), Context.MODE_PRIVATE)
                .getString("instId", "");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String request(String func, String json) throws Exception {
        return Page.request(activity, "mm://" + func + "/" + URLEncoder.encode(json, "UTF-8"));
    }

    @Test
    public void calendarCallReachesServer() throws Exception {
        String answer = request("calendar", "{\"city_id\":\"1\",\"area_id\":\"2\",\"street_name\":\"Lange Straße\",\"housenr\":\"3a\"}");

        assertTrue(answer, answer.startsWith("200 "));
        JSONObject sent = new JSONObject(answer.substring(4));
        assertEquals("calendar/", sent.getString("r"));
        assertEquals("1", sent.getString("city_id"));
        assertEquals("2", sent.getString("area_id"));
        assertEquals(instId, sent.getString("devId"));
        assertEquals("Lange Straße", sent.getString("street_name"));
        assertEquals("3a", sent.getString("housenr"));
    }

    @Test
    public void pushRegistrationIsPosted() throws Exception {
        String answer = request("pushregister", "{\"proto\":\"fcm\",\"token\":\"tok\",\"city_id\":\"1\",\"area_id\":\"2\"}");

        assertTrue(answer, answer.startsWith("200 "));
        JSONObject sent = new JSONObject(answer.substring(4));
        assertEquals(instId, sent.getString("devId"));
        assertEquals("tok", sent.getString("token"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void unknownRouteReachesPageThroughReceive() throws Exception {
        assertEquals("404 ", request("gibtsnicht", "{}").substring(0, 4));
        String url = "mm://gibtsnicht/" + URLEncoder.encode("{}", "UTF-8");
        MainActivity.JavaScriptInterface bridge = (MainActivity.JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("jsinterface");
        Thread[] sender = new Thread[1];
        activity.webView = new WebView(activity) {
            @Override
            public void loadUrl(String js) {
                sender[0] = Thread.currentThread();
                super.loadUrl(js);
            }
        };
        bridge.getData(url);

        String js = Page.awaitLoaded(activity, "javascript:receive(");
        assertTrue(js, js.startsWith("javascript:receive('" + url + "', \"%7B%22error%22"));
        assertTrue(js, js.contains("gibtsnicht"));
        assertEquals(Looper.getMainLooper().getThread(), sender[0]);
    }

    @Test
    public void unreachableServerGives400() throws Exception {
        server.stop();
        assertEquals("400 ", request("news", "{}"));
    }
}
