/*
 * Stand-in for the Google Maps SDK's MapStyleOptions (Google Play services).
 */
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    public final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }
}
