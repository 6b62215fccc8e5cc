/*
 * Serves 256-pixel PNG map tiles by zoom/x/y, first from a disk cache under
 * tiles/osm/zoom/x/y.png, otherwise from the OpenStreetMap tile server URL built from the same
 * three numbers. A downloaded tile is held in memory until it has been read in full, and only then
 * written to the cache. Any IOException gives NO_TILE.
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

/**
 * A TileProvider implementation that loads OpenStreetMap map tiles.
 */
public class OsmTileProvider implements TileProvider {

    private final File tileDir;

    public OsmTileProvider(File storageDir) {
        tileDir = new File(storageDir, "tiles/osm");
        if (!tileDir.exists()) {
            tileDir.mkdirs();
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Directories are created as needed. For example, zoom 12, x 2200 and y 1200 give
        // tiles/osm/12/2200/1200.png and the server path /12/2200/1200.png.
        final File parent = new File(tileDir, zoom + "/" + x);
        if(!parent.exists()) {
            parent.mkdirs();
        }
        final File local = new File(parent, y + ".png");

        try {
            final InputStream tileInputStream;
            FileOutputStream os = null;
            // A zero-length file, left by a failed download, is fetched again.
            if (!local.exists() || local.length() <= 0) {
                String url = String.format(Locale.US,
                    "https://a.tile.openstreetmap.org/%d/%d/%d.png",
                    zoom, x, y);

                Log.info("getTile " + zoom + "/" + x + "/" + y + " -> " + url);

                tileInputStream = new URL(url).openStream();

                // Opening the stream creates or empties the file at once. It stays empty until the
                // image is written below.
                os = new FileOutputStream(local);
            } else {
                Log.info("getTile %s", local.getAbsolutePath());
                tileInputStream = new BufferedInputStream(new FileInputStream(local));
            }

            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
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

            // Writing only after a complete read keeps partial downloads out of the cache.
            if (os != null) {
                os.write(image);
                os.close();
            }

            // The tile size is fixed at 256 by 256 whatever the screen density, and there is no
            // check for an empty body as in MaaametTileProvider.getTile.
            return new Tile(256, 256, image);
        } catch(IOException e) {
            return TileProvider.NO_TILE;
        }
    }
}
