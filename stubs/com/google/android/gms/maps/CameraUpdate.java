/* Stand-in for the Google Maps SDK (see MapView): a camera move, applied to the map's view. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, View view);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
