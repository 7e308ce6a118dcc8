/*
 * Stand-in for the Google Maps SDK's MapView: the real map is drawn by the Google Play services
 * app, which no machine here has. It holds one GoogleMap, hands it to the getMapAsync callbacks
 * once onCreate is forwarded, reports the map loaded once it is started, resumed and laid out,
 * and releases the map when destroyed. It draws nothing, so it has no caches to free on low memory.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean created;
    private boolean started;
    private boolean resumed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (created) {
            deliver();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliver();
    }

    public void onStart() {
        started = true;
        loaded();
    }

    public void onResume() {
        resumed = true;
        loaded();
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        created = false;
        waiting.clear();
        map.release();
    }

    public void onLowMemory() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loaded();
    }

    private void deliver() {
        for (OnMapReadyCallback callback : waiting) {
            handler.post(() -> callback.onMapReady(map));
        }
        waiting.clear();
    }

    /** Calls the map-loaded callback once the map can be drawn: started, resumed and with a size. */
    void loaded() {
        GoogleMap.OnMapLoadedCallback callback = map.loadedCallback;
        if (callback != null && started && resumed && getWidth() > 0 && getHeight() > 0) {
            map.loadedCallback = null;
            handler.post(callback::onMapLoaded);
        }
    }
}
