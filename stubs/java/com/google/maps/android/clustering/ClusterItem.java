/*
 * Stand-in for ClusterItem of the Google Maps clustering utility (android-maps-utils).
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
