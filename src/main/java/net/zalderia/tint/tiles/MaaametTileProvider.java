/*
 * Supplies map tiles for Web Mercator x/y/zoom coordinates. Each tile is turned into a
 * latitude/longitude box, and boxes wholly outside a fixed range get NO_TILE. Other tiles are
 * served as JPEGs from a disk cache under tiles/maaamet/zoom/x/y.jpg, or else fetched from a WMS
 * server in EPSG:4326 and saved there. getStaticTileUrl separately builds a one-image WMS request
 * in EPSG:3301 around a point converted by LambertConformalPoint. Any IOException gives NO_TILE.
 */
package net.zalderia.tint.tiles;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import app.log.Log;
import net.zalderia.tint.App;
import net.zalderia.tint.LambertConformalPoint;

/**
 * A TileProvider implementation that loads Estonian aerial photos from Maa-Amet.
 */
public class MaaametTileProvider implements TileProvider {

    private final File tileDir;
    private final int tileSize;

    public MaaametTileProvider(File storageDir) {
        tileDir = new File(storageDir, "tiles/maaamet");
        if (!tileDir.exists()) {
            tileDir.mkdirs();
        }
        // Scales by screen density, so a density of 2.0 gives 512. This value is both the
        // requested image size and the Tile size, and App.displayMetrics must already be set.
        tileSize = Math.round(256 * App.displayMetrics.density);
    }

    /**
     * Inverts the Web Mercator tile row: at zoom 1, row 1 gives sinh(0), which is 0 degrees, and
     * row 0 gives about 85.05 degrees. Passing y + 1 gives the southern edge of row y.
     */
    private double tileToLatitude(int y, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom))));
    }

    private double tileToLongitude(int x, int zoom) {
        // At zoom 1, column 0 gives -180 and column 1 gives 0. Passing x + 1 gives the eastern
        // edge.
        return x / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    /**
     * The box is centred on the projected point and reaches width/10 and height/10 projected units
     * to each side. For example, 400 by 300 pixels gives easting plus or minus 40 and northing
     * plus or minus 30.
     */
    public static String getStaticTileUrl(double lat, double lng, int width, int height) {
        LambertConformalPoint point = new LambertConformalPoint(lat, lng);
        String url = String.format(Locale.US,
            "https://kaart.maaamet.ee/wms/alus?version=1.1.1&request=GetMap&srs=EPSG:3301&layers=of10000&format=image/jpeg&bbox=%f,%f,%f,%f&width=%d&height=%d",
            point.easting - width / 10f,
            point.northing - height / 10f,
            point.easting + width / 10f,
            point.northing + height / 10f,
            width,
            height
        );
        Log.info("getStaticTileUrl(" + lat + "," + lng + ") -> " + url);
        return url;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        double southBound = tileToLatitude(y + 1, zoom);
        double westBound = tileToLongitude(x, zoom);
        double northBound = tileToLatitude(y, zoom);
        double eastBound = tileToLongitude(x + 1, zoom);

        // A tile is refused only when both of its edges lie beyond the same limit. Tiles that
        // partly overlap the latitude range 57.4533 to 59.8517 or the longitude range 21.5928 to
        // 28.2755 are still served.
        if (
            ((southBound < 57.4533 && northBound < 57.4533) || (southBound > 59.8517 && northBound > 59.8517)) ||
            ((westBound < 21.5928 && eastBound < 21.5928) || (westBound > 28.2755 && eastBound > 28.2755))
        ) {
            Log.info("getTile " + zoom + "/" + x + "/" + y + " -> out of bounds");
            return TileProvider.NO_TILE;
        }

        final File parent = new File(tileDir, zoom + "/" + x);
        if(!parent.exists()) {
            parent.mkdirs();
        }
        final File local = new File(parent, y + ".jpg");

        try {
            final InputStream tileInputStream;
            FileOutputStream os = null;
            // A cached file is used only when it exists and is not empty, so an empty file left by
            // a failed download is fetched again.
            if (!local.exists() || local.length() <= 0) {
                // The bbox is given as west, south, east, north, which is longitude before
                // latitude, the order WMS 1.1.1 uses for EPSG:4326.
                String url = String.format(Locale.US,
                    "https://kaart.maaamet.ee/wms/alus-geo?version=1.1.1&request=GetMap&srs=EPSG:4326&layers=EESTIFOTO,HYBRID&transparent=true&format=image/jpeg&bbox=%f,%f,%f,%f&width=%d&height=%d",
                    westBound, southBound, eastBound, northBound, tileSize, tileSize);

                Log.info("getTile " + zoom + "/" + x + "/" + y + " -> " + url);

                tileInputStream = new URL(url).openStream();

                // Opening the stream creates or empties the cache file at once. It stays empty
                // until the whole download has been read.
                os = new FileOutputStream(local);
            } else {
                Log.info("getTile %s", local.getAbsolutePath());
                tileInputStream = new BufferedInputStream(new FileInputStream(local));
            }

            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            // The tile is read in 4 KB chunks into memory before anything is written or returned.
            byte[] data = new byte[1024 * 4];
            try {
                while ((nRead = tileInputStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
            } catch (IOException e) {
                // The file stays empty, and an empty file is fetched again.
                if (os != null) {
                    os.close();
                }
                throw e;
            } finally {
                tileInputStream.close();
            }

            byte[] image = buffer.toByteArray();

            // The cache file is written only after the full body has been read, so a partial
            // download is never stored as a tile.
            if (os != null) {
                os.write(image);
                os.close();
            }

            // An empty body leaves a zero-length file, which the check above fetches again on the
            // next request.
            if (image.length == 0) {
                return TileProvider.NO_TILE;
            }

            return new Tile(tileSize, tileSize, image);
        } catch(IOException e) {
            return TileProvider.NO_TILE;
        }
    }
}
