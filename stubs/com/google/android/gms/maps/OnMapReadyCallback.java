/* Stand-in for the Google Maps SDK (see MapView). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
