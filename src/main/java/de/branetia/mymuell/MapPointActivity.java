/*
 * Shows a map centred on coordinates from string resources and returns the first tapped point to
 * the caller. The tap listener is installed only once getMapAsync delivers the map, and every
 * activity lifecycle call is forwarded to the MapView.
 */
package de.branetia.mymuell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Lets the user pick a point: a tap on the map returns RESULT_OK with the extra "pos" as
 * "<lat>,<lon>". The button and back close it without a result.
 */
public class MapPointActivity extends AppCompatActivity {
    /**
     * Left public so tests can reach the map behind the view.
     */
    public MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getSupportActionBar().hide();

        // The resource strings must parse as doubles, or onCreate throws NumberFormatException.
        final LatLng centre = new LatLng(Double.parseDouble(getString(R.string.lat)),
                Double.parseDouble(getString(R.string.longi)));
        mapView = findViewById(R.id.map);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder().target(centre).zoom(10).build()));
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        Intent result = new Intent();
                        // Joins both values with Double's string form, so a tap at 50.5, 8.25
                        // gives "50.5,8.25".
                        result.putExtra("pos", point.latitude + "," + point.longitude);
                        // The result has to be set before finish() to reach the caller.
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                });
            }
        });

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No setResult here, so the caller receives RESULT_CANCELED and no intent.
                MapPointActivity.this.finish();
            }
        });
        // MapView needs onCreate with the saved state before it can deliver the map to the
        // callback registered above.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle forward below keeps the MapView in step with the activity; without them
        // the map neither draws nor releases its resources.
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
}
