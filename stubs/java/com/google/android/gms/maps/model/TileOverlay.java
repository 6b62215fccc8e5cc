/*
 * Stand-in for the Google Maps SDK's TileOverlay (Google Play services): the map asks its provider for tiles.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {
    public final TileProvider tileProvider;
    public boolean visible = true;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.tileProvider;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
