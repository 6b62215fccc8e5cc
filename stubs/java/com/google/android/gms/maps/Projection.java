/*
 * Stand-in for the Google Maps SDK's Projection (Google Play services): screen points to LatLng in
 * Web Mercator, with 256 dp tiles and the camera target at the centre of the map's view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = 256 * Math.pow(2, camera.zoom) * density;
        this.width = width;
        this.height = height;
        double sinLatitude = Math.sin(Math.toRadians(camera.target.latitude));
        centerX = (camera.target.longitude + 180) / 360 * worldSize;
        centerY = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / worldSize)));
        return new LatLng(latitude, x / worldSize * 360 - 180);
    }
}
