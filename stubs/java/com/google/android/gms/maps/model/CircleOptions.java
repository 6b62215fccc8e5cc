/*
 * Stand-in for the Google Maps SDK's CircleOptions (Google Play services).
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK's CircleOptions, this one takes no radius or fill colour.
 */
public final class CircleOptions {
    public LatLng center;
    public float strokeWidth = 10;
    public int strokeColor = 0xFF000000;
    public boolean visible = true;
    public float zIndex;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
