/*
 * Stand-in for the Google Maps SDK's CameraUpdate (Google Play services): a target, an absolute
 * zoom or a zoom step, applied by the GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition from, float minZoom, float maxZoom) {
        float newZoom = Float.isNaN(zoom) ? from.zoom + zoomBy : zoom;
        return new CameraPosition(target != null ? target : from.target,
                Math.max(minZoom, Math.min(maxZoom, newZoom)));
    }
}
