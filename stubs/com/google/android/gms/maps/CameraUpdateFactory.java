/*
 * Stand-in for the Google Maps SDK (see MapView). newLatLngBounds fits the bounds into the view's
 * size less the padding on a Web Mercator map of 256 dp tiles, and fails before the view has a size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double TILE_DP = 256;
    private static final double MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, view) -> new CameraPosition(current.target, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, view) -> position);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, view) -> {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
            }
            double density = view.getResources().getDisplayMetrics().density;
            double tilesWide = (view.getWidth() - 2 * padding) / density / TILE_DP;
            double tilesHigh = (view.getHeight() - 2 * padding) / density / TILE_DP;
            double south = mercator(bounds.southwest.latitude);
            double north = mercator(bounds.northeast.latitude);
            double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            double zoom = Math.min(log2(tilesWide * 360 / lonSpan), log2(tilesHigh * 2 * Math.PI / (north - south)));
            LatLng centre = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))),
                    bounds.southwest.longitude + lonSpan / 2);
            return new CameraPosition(centre, (float) Math.min(zoom, MAX_ZOOM));
        });
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
