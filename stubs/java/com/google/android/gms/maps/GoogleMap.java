// Stand-in for the Maps SDK's GoogleMap (the real map needs Google Play services): keeps the camera position and
// the markers. No map tiles are drawn; the map counts as loaded as soon as it is ready.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener onMarkerClickListener;
    private boolean loaded;
    private OnMapLoadedCallback onMapLoadedCallback;
    /** Told when a marker is added (the fragment's view lists the markers). */
    Runnable onMarkersChanged;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (onMarkersChanged != null) {
            onMarkersChanged.run();
        }
        return marker;
    }

    public void clear() {
        markers.clear();
        if (onMarkersChanged != null) {
            onMarkersChanged.run();
        }
    }

    /** The markers on the map, in the order they were added. */
    List<Marker> getMarkers() {
        return markers;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** A tap on the marker: the listener's answer, or false when there is none. */
    boolean clickMarker(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            callback.onMapLoaded();
        }
    }

    void setLoaded() {
        loaded = true;
        if (onMapLoadedCallback != null) {
            onMapLoadedCallback.onMapLoaded();
        }
    }
}
