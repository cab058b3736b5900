// Stand-in for the Maps SDK's CameraPosition: where the map's camera looks, and how close.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) throw new IllegalArgumentException("camera target must not be null.");
        this.target = target;
        this.zoom = zoom;
    }
}
