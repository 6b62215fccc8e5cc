/*
 * Unit tests of GeoCache and the list filter without any activity. Caches are built directly, and
 * their distance labels and sort order are checked against chosen device positions. Own and found
 * state come from the owner and App.username. CacheListAdapter.applyFilter is run against the App
 * flags and the search query, with results read from App.filteredCaches.
 */
package net.zalderia.tint.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.zalderia.tint.App;
import net.zalderia.tint.list.CacheListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoCacheRulesTest {
    /**
     * The App fields are static, so each test resets the user name and the search query that
     * ownership and filtering read.
     */
    @Before
    public void freshProcess() {
        App.username = "juku";
        App.cacheSearchQuery = "";
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** A cache as GpxParser makes it from the export's owner, available, archived and found. */
    private static GeoCache cache(String name, CacheType type, String owner, boolean available, boolean archived, boolean found) {
        // Every cache shares one place at 58, 26, one size and the same numbers; only name, type,
        // owner and the three flags vary.
        return new GeoCache(1, "GC1", name, new Date(0), at(58, 26), type, ContainerSize.SMALL, 1.5, 2, owner, 1,
                "Placer", null, null, available, archived, found);
    }

    @Test
    public void cachesSortByNameUntilDistancesAreKnown() {
        GeoCache near = cache("Zeta", CacheType.TRADITIONAL, "mari", true, false, false);
        GeoCache far = cache("Alfa", CacheType.TRADITIONAL, "mari", true, false, false);
        // far is moved 0.1 degree north, yet with no device position it still sorts first, by
        // name.
        far.setCoordinates(58.1, 26);
        List<GeoCache> caches = new ArrayList<>(List.of(near, far));
        Collections.sort(caches);
        assertEquals(List.of(far, near), caches);
        for (GeoCache cache : caches) {
            // From 57.99, near is 0.01 degree away and far 0.11, so distance now decides the
            // order.
            cache.updateFromLocation(at(57.99, 26));
        }
        Collections.sort(caches);
        assertEquals(List.of(near, far), caches);
    }

    @Test
    public void labelsGiveDistanceAccuracyAndBearing() {
        GeoCache cache = cache("Kivi", CacheType.TRADITIONAL, "mari", true, false, false);
        // Before any location is known, the distance reads -1m.
        assertEquals("-1m", cache.formatDistance());
        Location east = at(58, 26.02);
        // An accuracy of 4.6 is rounded to ±5m; the cache lies west of the device, hence 270°, and
        // with no device bearing the relative bearing is 0.
        east.setAccuracy(4.6f);
        cache.updateFromLocation(east);
        assertEquals("1km 182m ±5m 270°", cache.getDistanceLabel());
        assertEquals(0, cache.getDeviceBearing(), 0);

        Location south = at(57.9999, 26);
        south.setBearing(90);
        cache.updateFromLocation(south);
        // 0.0001 degree of latitude is about 11 m.
        assertEquals("11m", cache.formatDistance());
        // The cache is due north (bearing 0) and the device heads 90, so the cache sits at 0 − 90,
        // which wraps to 270.
        assertEquals(270, cache.getDeviceBearing(), 0.5);
    }

    @Test
    public void ownCachesAreNeverFoundAndArchivedOnesCountAsAvailable() {
        GeoCache own = cache("Minu", CacheType.TRADITIONAL, "juku", true, false, true);
        // The owner matches App.username, so the cache counts as own and its found flag is
        // cleared.
        assertTrue(own.ownCache);
        assertFalse(own.found);
        GeoCache archived = cache("Vana", CacheType.TRADITIONAL, "mari", false, true, true);
        assertFalse(archived.ownCache);
        // An archived cache counts as available, even though it was built unavailable.
        assertTrue(archived.found && archived.available);
    }

    @Test
    public void listFilterAppliesEachRule() {
        GeoCache plain = cache("Plain", CacheType.TRADITIONAL, "mari", true, false, false);
        GeoCache found = cache("Found", CacheType.TRADITIONAL, "mari", true, false, true);
        GeoCache unavailable = cache("Unavailable", CacheType.TRADITIONAL, "mari", false, false, false);
        GeoCache archived = cache("Archived", CacheType.TRADITIONAL, "mari", false, true, false);
        GeoCache own = cache("Own", CacheType.TRADITIONAL, "juku", true, false, false);
        GeoCache event = cache("Event", CacheType.EVENT, "mari", true, false, false);
        GeoCache other = cache("Other", CacheType.UNSPECIFIED, "mari", true, false, false);
        App.caches = List.of(plain, found, unavailable, archived, own, event, other);
        App.showTraditional = true;
        App.showEvent = App.showFoundCaches = App.showUnavailable = App.showArchived = App.showMine = false;
        // applyFilter is called with null here; it reads the App flags and query and writes
        // App.filteredCaches.
        CacheListAdapter filter = new CacheListAdapter(null);

        filter.applyFilter(null);
        // With only the traditional chip on, every flagged cache and the event drop out.
        assertEquals(List.of(plain), App.filteredCaches);
        App.showFoundCaches = App.showUnavailable = App.showArchived = App.showMine = App.showEvent = true;
        filter.applyFilter(null);
        // With no positions, the result is in name order; Other, of unspecified type, stays out
        // even with every flag on.
        assertEquals(List.of(archived, event, found, own, plain, unavailable), App.filteredCaches);
        App.showTraditional = false;
        filter.applyFilter(null);
        // Turning traditional off leaves only the event.
        assertEquals(List.of(event), App.filteredCaches);
        App.showTraditional = true;
        App.cacheSearchQuery = "ound";
        filter.applyFilter(null);
        // The query matches part of a name, here inside Found.
        assertEquals(List.of(found), App.filteredCaches);
    }
}
