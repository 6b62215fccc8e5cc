/*
 * Robolectric tests for MapActivity, reached through the list or a cache page after Host writes an
 * export and places the device. mapOpened captures the GoogleMap through getMapAsync, and the
 * assertions then read markers, camera, circles and tile overlays straight from that object. The
 * tests cover marker colours and info windows, following the device until a gesture, zoom and the
 * scale bar, a location broadcast that arrives before the map, and switching and storing tile
 * layers and restoring them on the next opening.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends AppTest {
    /**
     * The MapActivity reached by the latest mapOpened call.
     */
    private MapActivity screen;
    /**
     * Set in the getMapAsync callback, and null until the host has run that callback.
     */
    private GoogleMap map;

    /** juku's list with the given chips on, the device at the given place. */
    private ListActivity openList(double latitude, double longitude, String... chips) {
        Host.exported(chips);
        // The last argument later shows up as the accuracy circle's radius, as the camera test
        // checks with 12 and the early-broadcast test with 8.
        Host.moveTo(latitude, longitude, 8);
        return (ListActivity) Host.launch();
    }

    private void mapOpened(View button) {
        button.performClick();
        screen = (MapActivity) Host.follow();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map = ready);
        // Settling runs the pending map callback, so map is set before the caller reads it.
        Host.settle();
    }

    private Marker marker(String title) {
        // Returns the first marker with that title; get throws if there is none, so a missing
        // cache fails the test at the lookup.
        return map.markers.stream().filter(marker -> marker.options.title.equals(title)).findFirst().get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Every click is followed by a settle, so its effect on the map is in place for the next
        // assertion.
        Host.settle();
    }

    private PorterDuffColorFilter tint(int color) {
        // PorterDuffColorFilter equality compares colour and mode, so a newly built filter can be
        // matched with assertEquals against the one set on the button.
        return new PorterDuffColorFilter(ContextCompat.getColor(screen, color), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void markersShowCachesAndTheirInfoWindowsOpenThem() {
        // With the found and own chips on, three caches get markers.
        mapOpened(openList(58.3806, 26.72, "showFound", "showMine").findViewById(R.id.fab));
        assertEquals(3, map.markers.size());
        // The device moves slightly north, so the info window below measures from this new
        // position.
        Host.moveTo(58.3807, 26.72, 8);
        assertEquals(0, marker("Piirikivi").options.icon.hue, 0);
        assertEquals(120, marker("Toomemägi").options.icon.hue, 0);
        assertEquals(240, marker("Emajõe kallas").options.icon.hue, 0);

        Marker found = marker("Toomemägi");
        // Returning false keeps the map's default click handling, which opens the marker's info
        // window.
        assertFalse(map.onMarkerClickListener.onMarkerClick(found));
        found.showInfoWindow();
        assertEquals("Toomemägi", ((TextView) map.infoWindow.findViewById(R.id.title)).getText().toString());
        // The snippet joins 1.5/2.0 and the size with the distance label in brackets; ±8m is the
        // accuracy passed to the last moveTo.
        assertEquals("1.5/2.0 small (327m ±8m 268°)", ((TextView) map.infoWindow.findViewById(R.id.snippet)).getText().toString());
        // The directions button appears while an info window is open.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.directions).getVisibility());

        click(R.id.directions);
        Host.follow();
        // Host.outside collects intents that leave the app, and the latest one must be a
        // navigation request to the marker's point.
        assertEquals("google.navigation:q=58.3806,26.7144", Host.outside.get(Host.outside.size() - 1).getDataString());

        // Tapping the info window opens CacheActivity with that cache as App.currentCache.
        map.onInfoWindowClickListener.onInfoWindowClick(found);
        assertTrue(Host.follow() instanceof CacheActivity);
        assertEquals("Toomemägi", App.currentCache.name);
    }

    @Test
    public void cameraFollowsTheDeviceUntilAGestureAndButtonsZoomAndClose() {
        mapOpened(openList(58.3806, 26.72).findViewById(R.id.fab));
        // While following, the camera starts on the device at zoom 17, and the green centre button
        // marks that state.
        assertEquals(58.3806, map.cameraPosition.target.latitude, 1e-9);
        assertEquals(17, map.cameraPosition.zoom, 0);
        assertEquals(tint(R.color.material_green_600), ((ImageView) screen.findViewById(R.id.center_location)).getColorFilter());

        Host.moveTo(58.39, 26.73, 12);
        // While following, each new position moves the camera and redraws the accuracy circle
        // there with the given radius.
        assertEquals(58.39, map.cameraPosition.target.latitude, 1e-9);
        assertEquals(12, map.circles.get(0).radius, 0);
        assertEquals(58.39, map.circles.get(0).center.latitude, 1e-9);

        // A gesture stops following: the button turns gray, and the next position leaves the
        // camera at 58.39.
        map.onCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        assertEquals(tint(R.color.material_gray_050), ((ImageView) screen.findViewById(R.id.center_location)).getColorFilter());
        Host.moveTo(58.40, 26.74, 12);
        assertEquals(58.39, map.cameraPosition.target.latitude, 1e-9);
        // The centre button moves the camera to the latest position and turns following back on.
        click(R.id.center_location);
        assertEquals(58.40, map.cameraPosition.target.latitude, 1e-9);
        assertEquals(tint(R.color.material_green_600), ((ImageView) screen.findViewById(R.id.center_location)).getColorFilter());

        click(R.id.zoom_in);
        assertEquals(18, map.cameraPosition.zoom, 0);
        click(R.id.zoom_out);
        click(R.id.zoom_out);
        // The zoom buttons step one level each: 17 + 1 − 2 = 16.
        assertEquals(16, map.cameraPosition.zoom, 0);

        click(R.id.back);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFixOrLeavingBeforeTheMapIsReadyIsTakenCalmly() {
        openList(58.3806, 26.72).findViewById(R.id.fab).performClick();
        // Built by hand from the started intent, so the lifecycle can be driven step by step
        // around the early broadcast.
        ActivityController<MapActivity> opening = Robolectric.buildActivity(MapActivity.class, shadowOf(Host.app()).getNextStartedActivity()).create().start().resume();
        ((SupportMapFragment) opening.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map = ready);
        // the service's broadcast comes before the map does, and then the user leaves
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcastSync(new Intent("location-update"));
        opening.pause();
        Host.settle();
        // After settling, the map still gets the circle from the position set in openList: 58.3806
        // with radius 8.
        assertEquals(58.3806, map.circles.get(0).center.latitude, 1e-9);
        assertEquals(8, map.circles.get(0).radius, 0);
        // Stopping and destroying after the early broadcast must complete without an error.
        opening.stop().destroy();
    }

    @Test
    public void openedFromACachePageTheMapStartsOnItWithTheScaleOfAnInch() {
        ListActivity list = openList(58.3806, 26.72);
        ((RecyclerView) list.findViewById(R.id.cache_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Row 0 is Piirikivi, and the button on its cache page opens the map on that cache.
        mapOpened(Host.follow().findViewById(R.id.fab));
        // The camera starts on the cache rather than the device, with following off, so the centre
        // button is gray and the cache's info window is already open.
        assertEquals(59.377, map.cameraPosition.target.latitude, 1e-9);
        assertEquals(tint(R.color.material_gray_050), ((ImageView) screen.findViewById(R.id.center_location)).getColorFilter());
        assertSame(marker("Piirikivi"), map.infoWindowMarker);
        assertEquals("Piirikivi", ((TextView) map.infoWindow.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.directions).getVisibility());

        // The one-second idle lets the scale bar appear before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView scale = screen.findViewById(R.id.scale_bar_text);
        assertEquals(View.VISIBLE, scale.getVisibility());
        assertEquals("50 m", scale.getText().toString());
        click(R.id.zoom_out);
        click(R.id.zoom_out);
        // Each level out doubles the ground distance per pixel, so two steps turn 50 m into 200 m.
        assertEquals("200 m", scale.getText().toString());
    }

    @Test
    public void layersSwitchOverlaysKeepTilesAndComeBack() throws IOException {
        mapOpened(openList(58.3806, 26.72).findViewById(R.id.fab));
        click(R.id.choose_layers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.osm_chip).getVisibility());
        // Both tile overlays start hidden, even though the layer chips are shown.
        assertFalse(map.tileOverlays.get(0).visible || map.tileOverlays.get(1).visible);

        click(R.id.land_board_chip);
        assertTrue(map.tileOverlays.get(0).visible);
        // Overlay 0 is the land-board layer, and it lifts the map's max zoom to 21; the OSM layer
        // gives 19.
        assertEquals(21, map.maxZoom, 0);
        TileProvider landBoard = map.tileOverlays.get(0).tileProvider;
        // A tile fetched here is also written under tiles/maaamet/17/x/y.jpg in the files
        // directory.
        Tile tile = landBoard.getTile(75265, 39222, 17);
        assertEquals(256, tile.width);
        File kept = new File(screen.getFilesDir(), "tiles/maaamet/17/75265/39222.jpg");
        assertTrue(kept.length() > 0);
        // The stored file's time is set to 0, and an old copy must still give a tile of the same
        // size.
        kept.setLastModified(0);
        assertEquals(tile.data.length, landBoard.getTile(75265, 39222, 17).data.length);
        // Coordinates with no tile must give TileProvider.NO_TILE, not an empty tile.
        assertSame(TileProvider.NO_TILE, landBoard.getTile(0, 0, 17));

        click(R.id.osm_chip);
        // Choosing OSM hides the land-board overlay, so only one layer shows at a time.
        assertFalse(map.tileOverlays.get(0).visible);
        assertTrue(map.tileOverlays.get(1).visible);
        assertEquals(19, map.maxZoom, 0);
        assertTrue(map.tileOverlays.get(1).tileProvider.getTile(75265, 39222, 17).data.length > 0);
        assertTrue(new File(screen.getFilesDir(), "tiles/osm/17/75265/39222.png").exists());
        File failed = new File(screen.getFilesDir(), "tiles/osm/17/75266/39222.png");
        failed.getParentFile().mkdirs();
        // An empty file at the next tile's path must not be served as that tile; data is still
        // expected to be non-empty.
        failed.createNewFile();
        assertTrue(map.tileOverlays.get(1).tileProvider.getTile(75266, 39222, 17).data.length > 0);

        click(R.id.zoom_in);
        // Leaving and reopening the map checks that zoom 18, the OSM layer and its max zoom all
        // come back.
        Host.back();
        mapOpened(Host.front().findViewById(R.id.fab));
        assertEquals(18, map.cameraPosition.zoom, 0);
        assertTrue(map.tileOverlays.get(1).visible);
        assertEquals(19, map.maxZoom, 0);
    }
}
