/*
 * Shows places stored as a JSON array under the "map" preference as colored markers on a map, and
 * opens the main activity for a place when its info window is tapped. onCreate parses the stored
 * array into markers and requests the map asynchronously. When the map is ready, getPos checks
 * location permission, adds one marker per entry, records marker-to-id pairs in markerIds and fits
 * the camera with zoomToPoints. If permission is missing, getPos requests it and returns, and
 * onRequestPermissionsResult calls it again with or without the my-location layer.
 */
package de.branetia.mymuell;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements LocationListener {
    public MapView mapView;
    public Location location;

    /**
     * Maps each added marker to the "id" field of its JSON entry so the info window listener can
     * build the place url; a new map replaces it on every getPos call that gets past the
     * permission check.
     */
    private HashMap<Marker, Integer> markerIds;
    private GoogleMap map;
    /**
     * Stays an empty array when the stored string is absent or not valid JSON, in which case
     * getPos adds no markers.
     */
    private JSONArray markers;

    /**
     * Matched in onRequestPermissionsResult to tell this activity's location request from others.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged instead of ending the activity, so later steps in
        // this block are skipped after the first failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_map);
            getSupportActionBar().hide();

            try {
                // The platform response cache is looked up by reflection; if the class or method
                // is absent the exception is only logged. The size is 10 * 1024 * 1024 =
                // 10,485,760 bytes.
                File httpCacheDir = new File(getCacheDir(), "http");
                long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
                Class.forName("android.net.http.HttpResponseCache")
                        .getMethod("install", File.class, long.class)
                        .invoke(null, httpCacheDir, httpCacheSize);
            } catch (Exception httpResponseCacheNotAvailable) {
                Log.e("MapActivity", "HTTP response cache installation failed:", httpResponseCacheNotAvailable);
            }

            mapView = findViewById(R.id.map);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap gMap) {
                    map = gMap;
                    // A tap on an info window opens MainActivity with url "place/" plus the stored
                    // id, e.g. id 42 gives "place/42", and the noback flag set.
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            Log.d("MARKER", "" + markerIds.get(marker));
                            Intent intent = new Intent(MapActivity.this, MainActivity.class);
                            intent.putExtra("url", "place/" + markerIds.get(marker));
                            intent.putExtra("noback", true);
                            MapActivity.this.startActivity(intent);
                        }
                    });
                    // Called only here, once the map field is assigned, because getPos
                    // dereferences map.
                    getPos(true);
                }
            });

            findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapActivity.this.finish();
                }
            });
            SharedPreferences settings = getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);
            String json = settings.getString("map", "");
            // Assigned first so that a parse failure on the next line, such as for the empty
            // default string, still leaves a usable empty array.
            markers = new JSONArray();
            try {
                markers = new JSONArray(json);
            } catch (Exception err) {
                Log.e("MapActivity", "MapActivity#create- JSONArray Error", err);
            }

            // MapView needs its lifecycle forwarded. The overrides below forward the rest.
            mapView.onCreate(savedInstanceState);
        } catch (Exception err) {
            Log.e("MapActivity", "MapActivity#create Error", err);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * With hasPermission true it checks the location permissions first and, if neither is granted,
     * requests fine location and returns without adding markers. With false it skips that check
     * and the my-location layer but still adds markers and zooms. All failures are caught and
     * logged at the end.
     */
    private void getPos(boolean hasPermission) {
        try {

            final LocationManager locationManager;
            String bestAvailableProvider;

            double defaultLatitude = Double.parseDouble(getString(R.string.lat));
            double defaultLongitude = Double.parseDouble(getString(R.string.longi));
            final LatLng defaultPosition = new LatLng(defaultLatitude, defaultLongitude);

            if (hasPermission) {
                int hasFineLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                int hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Only when both fine and coarse are denied is a request made; either one granted
                // lets the method continue.
                if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED && hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_CODE_ASK_PERMISSIONS);

                    return;
                }

            }
            if (hasPermission) {
                map.setMyLocationEnabled(true);
            }
            LatLng myPosition;
            Criteria criteria = new Criteria();
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Because enabledOnly is false the chosen provider may be disabled, and
            // getLastKnownLocation may return null; then getLatitude throws and the empty catch
            // continues without a position.
            bestAvailableProvider = locationManager.getBestProvider(criteria, false);
            try {
                location = locationManager.getLastKnownLocation(bestAvailableProvider);
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                myPosition = new LatLng(latitude, longitude);
            } catch (Exception err) {
            }

            // The bounds builder collects every marker position. An entry that has lat and lon but
            // lacks open_state, type, name or id is included in the bounds before the inner catch
            // skips its marker.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            markerIds = new HashMap<Marker, Integer>();
            for (int i = 0; i < markers.length(); i++) {
                try {
                    JSONObject mark = markers.getJSONObject(i);
                    double lat = mark.getDouble("lat");
                    double lon = mark.getDouble("lon");
                    LatLng myPos = new LatLng(lat, lon);
                    builder.include(myPos);

                    // Azure is kept for any open_state other than OPEN (green), CLOSED (red) or
                    // CLOSING (orange).
                    float farbe = BitmapDescriptorFactory.HUE_AZURE;
                    if (mark.getString("open_state").equals("OPEN")) {
                        farbe = BitmapDescriptorFactory.HUE_GREEN;
                    }
                    if (mark.getString("open_state").equals("CLOSED")) {
                        farbe = BitmapDescriptorFactory.HUE_RED;
                    }
                    if (mark.getString("open_state").equals("CLOSING")) {
                        farbe = BitmapDescriptorFactory.HUE_ORANGE;
                    }
                    markerIds.put(map.addMarker(new MarkerOptions()
                            .position(new LatLng(mark.getDouble("lat"), mark.getDouble("lon")))
                            .title(mark.getString("type"))
                            .snippet(mark.getString("name"))
                            .icon(BitmapDescriptorFactory.
                                    defaultMarker(farbe))), mark.getInt("id"));
                } catch (Exception err) {
                    Log.e("MapActivity", "MapActivity#getPos - for Error", err);
                }
            }

            // The zoom is applied both now and again once the map has loaded, because fitting
            // bounds can throw before the map is laid out; a failure of the immediate call on the
            // last line is caught by the outer catch.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    try {
                        zoomToPoints(builder);
                    } catch (Exception err) {
                        Log.e("MapActivity", "MapActivity#setOnMapLoadedCallback Error", err);
                    }
                }
            });
            zoomToPoints(builder);
        } catch (Exception err) {
            Log.e("MapActivity", "MapActivity#getPos Error", err);
        }
    }
    /**
     * Fits the camera to all collected points with 40 pixels of padding. builder.build throws when
     * no point was included, so an empty marker list never moves the camera.
     */
    private void zoomToPoints(LatLngBounds.Builder builder) {

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 40);
        map.moveCamera(cu);

        CameraPosition cameraPosition = map.getCameraPosition(); // get current position value
        float value = cameraPosition.zoom; // current zoom value
        Log.d("MapActivity", "Value: " + Float.toString(value));
        // A single marker gives zero-size bounds and a zoom far above 14, for example 21, which is
        // then reduced to 13 so the area around it stays visible.
        if(value > 14) {
            map.moveCamera(CameraUpdateFactory.zoomTo(13));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults array, as when the request is cancelled, is treated as a
                // denial: a toast is shown and markers are still placed without location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPos(true);
                } else {
                    Toast.makeText(this, "Standort konnte nicht bestimmt werden", Toast.LENGTH_SHORT).show();
                    getPos(false);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if(mapView != null) {
            double lat;
            double lon;
            lat = location.getLatitude();
            lon = location.getLongitude();

            LatLng latLng = new LatLng(lat, lon);
            final CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(10).build();
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d("PROVIDER_CH", s);
        Log.d("PROVIDER_CH", i+"");
        Log.d("PROVIDER_CH", bundle.toString());

    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d("PROVIDER_EN", s);
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d("PROVIDER_DIS", s);
    }


    /**
     * Back finishes this activity directly and consumes the event, so the default back handling
     * does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
