/*
 * Feeds hand-written GPX text through GpxParser.parse and checks the GeoCache objects it adds to
 * the static App.caches list and App.cachesById map. Each test reads its results by list position.
 * The @Before reset therefore has to run first, so that index 0 is the test's own first waypoint.
 * The first test covers a full cache whose namespaced fields sit beside look-alike elements that
 * must be passed over. The second covers waypoints whose data is missing or not mapped.
 */
package net.zalderia.tint.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.zalderia.tint.App;
import net.zalderia.tint.list.GpxParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {
    @Before
    public void freshProcess() {
        // These App fields are static, so fresh collections go in before each test; without this,
        // caches parsed earlier would come before this test's caches in the list.
        App.caches = new ArrayList<>();
        App.cachesById = new SparseArray<>();
        App.username = "juku";
    }

    private static void parse(String waypoints) throws Exception {
        GpxParser.parse(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<gpx xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\"><metadata><name>export</name>"
                + "<link><text>site</text></link></metadata>" + waypoints + "</gpx>").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void namespacedFieldsAreReadAndOtherElementsSkipped() throws Exception {
        // The extensions block holds its own name and a "Geocache Found" sym. The assertions
        // expect waypointCode GC1 and found false, so neither nested element may be taken.
        parse("<wpt lat=\"58.5\" lon=\"26.5\"><time>2015-05-04T10:00:00Z</time><name>GC1</name>"
                + "<extensions><name>not the code</name><sym>Geocache Found</sym></extensions><sym>Geocache</sym>"
                + "<groundspeak:cache id=\"7\" available=\"True\" archived=\"False\"><groundspeak:name>Kivi</groundspeak:name>"
                + "<groundspeak:attributes><groundspeak:attribute id=\"1\">yes</groundspeak:attribute></groundspeak:attributes>"
                + "<groundspeak:placed_by>Mari M</groundspeak:placed_by><groundspeak:owner id=\"5\">mari</groundspeak:owner>"
                + "<groundspeak:type>Multi-cache</groundspeak:type><groundspeak:container>Micro</groundspeak:container>"
                + "<groundspeak:difficulty>2.5</groundspeak:difficulty><groundspeak:terrain>4</groundspeak:terrain>"
                + "<groundspeak:long_description html=\"True\">&lt;p&gt;Text&lt;/p&gt;</groundspeak:long_description>"
                + "<groundspeak:encoded_hints></groundspeak:encoded_hints></groundspeak:cache></wpt>");
        GeoCache cache = App.caches.get(0);
        // The map is keyed by the cache element's id attribute, 7 here, and must hold the very
        // object that is in the list.
        assertSame(cache, App.cachesById.get(7));
        assertEquals("GC1", cache.waypointCode);
        assertEquals("Kivi", cache.name);
        assertEquals(CacheType.MULTI, cache.type);
        assertEquals(ContainerSize.MICRO, cache.size);
        assertEquals(2.5, cache.difficulty, 0);
        assertEquals(4, cache.terrain, 0);
        assertEquals("mari", cache.ownerName);
        assertEquals("Mari M", cache.placedBy);
        // The description is entity-escaped in the file and is expected back as real HTML; an
        // empty hint element gives an empty string, not null.
        assertEquals("<p>Text</p>", cache.description);
        assertEquals("", cache.hint);
        assertEquals(58.5, cache.getLocation().getLatitude(), 0);
        assertTrue(cache.available);
        assertFalse(cache.found);
        // Date.getYear counts from 1900, so the 2015 timestamp in the time element gives 115.
        assertEquals(115, cache.placedDate.getYear());
    }

    @Test
    public void waypointWithoutCacheKeepsTheDefaults() throws Exception {
        parse("<wpt lat=\"58\" lon=\"26\"><name>X</name><sym>Geocache Found</sym></wpt>"
                + "<wpt lat=\"59\" lon=\"27\"><groundspeak:cache id=\"8\" archived=\"true\">"
                + "<groundspeak:type>Earthcache</groundspeak:type><groundspeak:container>Virtual</groundspeak:container>"
                + "</groundspeak:cache></wpt>");
        GeoCache bare = App.caches.get(0);
        assertEquals(0, bare.numericId);
        assertNull(bare.name);
        assertEquals(CacheType.UNSPECIFIED, bare.type);
        // found follows the top-level sym even with no cache element, while available keeps its
        // default of false.
        assertTrue(bare.found);
        assertFalse(bare.available);
        assertEquals("", bare.description);
        GeoCache archived = App.caches.get(1);
        // This cache element has no available attribute, yet available is expected true; archived
        // is read from lowercase true, while the first test used True.
        assertTrue(archived.archived && archived.available);
        // Earthcache and Virtual are expected to fall back to UNSPECIFIED.
        assertEquals(CacheType.UNSPECIFIED, archived.type);
        assertEquals(ContainerSize.UNSPECIFIED, archived.size);
    }
}
