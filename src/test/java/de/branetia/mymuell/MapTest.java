package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Three entries, of which the tests expect two markers: OPEN shows green, CLOSED red, and the
     * third entry, which has another type and no open_state, is not drawn.
     */
    private static final String PLACES = "[{\"id\":1,\"lat\":50.1,\"lon\":8.6,\"name\":\"Hof Nord\",\"type\":\"Wertstoffhof\",\"open_state\":\"OPEN\"},"
            + "{\"id\":2,\"lat\":50.2,\"lon\":8.8,\"name\":\"Hof Süd\",\"type\":\"Wertstoffhof\",\"open_state\":\"CLOSED\"},"
            + "{\"id\":3,\"lat\":50.3,\"lon\":8.7,\"name\":\"Container\",\"type\":\"Glas\"}]";

    /** Sends launchMap as the page does and starts the MapActivity it asks for. */
    private static MapActivity launchMap(String places) throws Exception {
        // Returns the activity from the already set-up controller.
        return launchMapScreen(places).get();
    }

    private static ActivityController<MapActivity> launchMapScreen(String places) throws Exception {
        MainActivity main = Page.start(new Intent());
        Page.request(main, "mm://launchMap/" + URLEncoder.encode(places, "UTF-8"));
        // Building from this very intent carries the places extras into MapActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so the map callback has fired before the tests
        // look.
        return Robolectric.buildActivity(MapActivity.class, started).setup();
    }


    /**
     * Must come before the launch; without it markers appear only after the permission result.
     */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void launchMapDrawsMarkersColouredByOpenState() throws Exception {
        grantLocation();
        GoogleMap map = Page.mapOf(launchMap(PLACES).mapView);

        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, markers.get(0).getIcon().hue, 0);
        assertEquals(BitmapDescriptorFactory.HUE_RED, markers.get(1).getIcon().hue, 0);
        assertEquals("Hof Süd", markers.get(1).getSnippet());
        assertTrue(map.isMyLocationEnabled());
        float zoom = map.getCameraPosition().zoom;
        // Zoom is checked as a range because it is fitted to the places' bounds, not fixed.
        assertTrue("zoom " + zoom, zoom > 7 && zoom <= 14);
        assertEquals(50.2, map.getCameraPosition().target.latitude, 0.01);
    }

    @Test
    public void closedMapIsReleased() throws Exception {
        grantLocation();
        ActivityController<MapActivity> screen = launchMapScreen(PLACES);
        GoogleMap map = Page.mapOf(screen.get().mapView);
        assertEquals(2, map.getMarkers().size());

        // After destroy the map holds no markers, so closing the screen releases them.
        screen.pause().stop().destroy();
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void singlePlaceZoomsBackTo13() throws Exception {
        grantLocation();
        // A single place gets zoom 13, centred on it, and CLOSING shows orange.
        GoogleMap map = Page.mapOf(launchMap("[{\"id\":4,\"lat\":51,\"lon\":9,\"name\":\"Hof\",\"type\":\"Hof\",\"open_state\":\"CLOSING\"}]").mapView);

        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, map.getMarkers().get(0).getIcon().hue, 0);
        assertEquals(13, map.getCameraPosition().zoom, 0);
        assertEquals(51, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void infoWindowTapOpensPlace() throws Exception {
        grantLocation();
        MapActivity activity = launchMap(PLACES);
        GoogleMap map = Page.mapOf(activity.mapView);

        // Marker 1 belongs to id 2, so the started page gets "place/2" with noback set.
        map.clickInfoWindow(map.getMarkers().get(1));
        Intent place = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("place/2", place.getStringExtra("url"));
        assertTrue(place.getBooleanExtra("noback", false));
    }

    @Test
    public void deniedLocationStillDrawsMarkers() throws Exception {
        // No permission is granted here, so markers wait for the permission result; a denial still
        // draws them, but leaves my-location off.
        MapActivity activity = launchMap(PLACES);
        GoogleMap map = Page.mapOf(activity.mapView);
        assertTrue(map.getMarkers().isEmpty());

        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, map.getMarkers().size());
        assertFalse(map.isMyLocationEnabled());
    }

    @Test
    public void pickedPointGoesToPage() throws Exception {
        MainActivity main = Page.start(new Intent());
        Page.request(main, "mm://launchMapPoint/");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // launchMapPoint starts the picker for a result with request code 100.
        assertEquals(100, started.requestCode);
        MapPointActivity picker = Robolectric.buildActivity(MapPointActivity.class, started.intent).setup().get();
        GoogleMap map = Page.mapOf(picker.mapView);
        // The centre comes from the lat string resource.
        assertEquals(51.1657, map.getCameraPosition().target.latitude, 1e-9);

        map.click(new LatLng(50.5, 8.25));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The tapped point reaches the page as "lat,lon" text inside setPos.
        assertEquals("javascript:setPos('50.5,8.25')", Page.lastLoaded(main));
    }

    @Test
    public void pointPickerButtonClosesWithoutResult() {
        // Built without an intent; since the button never sets a result, the code stays
        // RESULT_CANCELED.
        AppCompatActivity picker = Robolectric.buildActivity(MapPointActivity.class).setup().get();
        picker.findViewById(R.id.button).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
