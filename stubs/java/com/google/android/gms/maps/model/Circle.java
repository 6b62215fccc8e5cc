/*
 * Stand-in for the Google Maps SDK's Circle (Google Play services).
 */
package com.google.android.gms.maps.model;

public final class Circle {
    public final CircleOptions options;
    public LatLng center;
    public double radius;

    public Circle(CircleOptions options) {
        this.options = options;
        center = options.center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
