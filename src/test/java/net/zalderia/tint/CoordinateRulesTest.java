/*
 * Checks the app's coordinate rules without a running page: the three written forms of a
 * coordinate and their parsing, the L-EST97 projection, the box of the Land Board static map, and
 * the range where Land Board tiles exist. Only the last test needs a started app, for its files
 * directory.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.gms.maps.model.TileProvider;

import net.zalderia.tint.tiles.MaaametTileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies android.net.Uri and the app context used below.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateRulesTest {
    @Test
    public void theThreeFormsAreWrittenAndReadBack() {
        // Parsing accepts a space after the degree sign as well as none.
        assertEquals(58.375, CoordinateFormat.parseCoordinate("58.375°"), 1e-9);
        assertEquals(58.375, CoordinateFormat.parseCoordinate("58° 22.5'"), 1e-9);
        assertEquals(58.375, CoordinateFormat.parseCoordinate("58°22'30\""), 1e-9);

        // Style 0 is decimal degrees, 1 is degrees and minutes, 2 is degrees, minutes and seconds.
        String[] written = {"58.375000°", "58°22.5000'", "58°22'30.00\""};
        for (int style = 0; style < 3; style++) {
            assertEquals(written[style], CoordinateFormat.formatCoordinate(58.375, style));
            assertEquals(58.375, CoordinateFormat.parseCoordinate(written[style]), 1e-9);
        }
        // 59.4° goes through the seconds form as 59°24'0.00" and parses back unchanged.
        assertEquals(59.4, CoordinateFormat.parseCoordinate(CoordinateFormat.formatCoordinate(59.4, 2)), 1e-9);
    }

    @Test
    public void lambertProjectionGivesLEst97() {
        LambertConformalPoint tallinn = new LambertConformalPoint(59.437, 24.7536);
        assertEquals(6589036.3, tallinn.northing, 0.5);
        assertEquals(542763.4, tallinn.easting, 0.5);
        // This latitude at 24° E is the projection's origin, which maps to 6375000 N and 500000 E.
        LambertConformalPoint origin = new LambertConformalPoint(57.517553930555556, 24);
        assertEquals(6375000, origin.northing, 0.01);
        assertEquals(500000, origin.easting, 0.01);
    }

    @Test
    public void staticMapCoversAFifthOfAUnitPerPixelAroundThePoint() {
        // At a fifth of a unit per pixel, 500×300 pixels cover 100 by 60, so the box is 542763.4 ±
        // 50 and 6589036.3 ± 30.
        Uri url = Uri.parse(MaaametTileProvider.getStaticTileUrl(59.437, 24.7536, 500, 300));
        assertEquals("kaart.maaamet.ee", url.getHost());
        String[] box = url.getQueryParameter("bbox").split(",");
        assertEquals(542713.4, Double.parseDouble(box[0]), 0.5);
        assertEquals(6589006.3, Double.parseDouble(box[1]), 0.5);
        assertEquals(542813.4, Double.parseDouble(box[2]), 0.5);
        assertEquals(6589066.3, Double.parseDouble(box[3]), 0.5);
        assertEquals("500", url.getQueryParameter("width"));
    }

    @Test
    public void landBoardTilesStopAtEstonia() {
        Host.start();
        MaaametTileProvider tiles = new MaaametTileProvider(Host.app().getFilesDir());
        // At zoom 10, tiles at x 570 and 595 or y 296 and 313 lie outside the covered range; tile
        // 592, 300 lies inside and has data.
        assertSame(TileProvider.NO_TILE, tiles.getTile(583, 296, 10));
        assertSame(TileProvider.NO_TILE, tiles.getTile(583, 313, 10));
        assertSame(TileProvider.NO_TILE, tiles.getTile(570, 302, 10));
        assertSame(TileProvider.NO_TILE, tiles.getTile(595, 302, 10));
        assertNotSame(TileProvider.NO_TILE, tiles.getTile(592, 300, 10));
        assertTrue(tiles.getTile(592, 300, 10).data.length > 0);
    }
}
