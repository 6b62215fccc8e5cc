/*
 * Reads a GPX document from a stream with an XmlPullParser and appends one GeoCache per wpt
 * element to App.caches and App.cachesById. It then points App.filteredCaches at the same list
 * object. Each private method consumes its element through the matching end tag, so the caller's
 * loop continues at the next sibling, and unknown elements are skipped whole. Namespace processing
 * is off, so prefixed names such as groundspeak:cache are matched as plain strings. Caches already
 * loaded stay in place, and each call adds to them.
 */
package net.zalderia.tint.list;

import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.log.Log;
import net.zalderia.tint.App;
import net.zalderia.tint.cache.CacheType;
import net.zalderia.tint.cache.ContainerSize;
import net.zalderia.tint.cache.GeoCache;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A simple GPX parser implementation.
 */
public class GpxParser {

    /**
     * A null namespace in require and getAttributeValue matches the raw, unprefixed names seen
     * with namespace processing off.
     */
    private static final String NAMESPACE = null;
    /**
     * Only the date part is parsed, so any time in the source is dropped.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * The stream is closed whether parsing succeeds or throws. On failure, caches added before the
     * error remain in App.caches, and App.filteredCaches is left as it was.
     */
    public static void parse(InputStream input) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);
            // This moves past the prolog to the first start tag, which require in parseGpx then
            // checks is gpx.
            parser.nextTag();
            parseGpx(parser);
            // Both fields now refer to one list, so until applyFilter runs, the list shows every
            // cache in file order.
            App.filteredCaches = App.caches;
        } finally {
            input.close();
        }
    }

    private static void parseGpx(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "gpx");
        // Each child is consumed through its own end tag, so the first end tag seen here is the
        // closing gpx tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("wpt".equals(name)) {
                GeoCache cache = parseWaypoint(parser);
                App.caches.add(cache);
                // The key is numericId, which stays 0 when a waypoint has no groundspeak:cache
                // element.
                App.cachesById.append(cache.numericId, cache);
            } else {
                skipElement(parser);
            }
        }
    }

    private static GeoCache parseWaypoint(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "wpt");

        // lat and lon must both be present. Double.parseDouble throws NullPointerException on a
        // missing attribute and NumberFormatException on bad text.
        Location location = new Location("");
        location.setLatitude(Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lat")));
        location.setLongitude(Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lon")));

        // These defaults are what the GeoCache gets for any element the waypoint lacks.
        int numericId = 0;
        String id = null;
        String name = null;
        Date date = null;
        CacheType type = CacheType.UNSPECIFIED;
        ContainerSize size = ContainerSize.UNSPECIFIED;
        double difficulty = 0;
        double terrain = 0;
        String ownerName = null;
        int ownerId = 0;
        String placedBy = null;
        String description = null;
        String hint = null;
        boolean available = false;
        boolean archived = false;

        boolean found = false;


        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch(parser.getName()) {
                case "name":
                    // The GPX name element is stored as the id, while the display name comes from
                    // groundspeak:name.
                    id = readText(parser);
                    break;
                case "time":
                    try {
                        // A timestamp with a time part is cut to its first 10 characters, the
                        // yyyy-MM-dd prefix. Text shorter than 10 characters throws
                        // StringIndexOutOfBoundsException, which is not caught here.
                        date = DATE_FORMAT.parse(readText(parser).substring(0, 10));
                    } catch (ParseException e) {
                        Log.warn(e);
                    }
                    break;
                case "sym":
                    String status = readText(parser);
                    // Only the exact symbol text "Geocache Found" sets found. A later sym element
                    // overrides an earlier one.
                    found = "Geocache Found".equals(status);
                    break;
                case "groundspeak:cache":
                    // Attributes are read while the parser is still on this start tag. A missing
                    // available or archived attribute parses as false, but a missing id makes
                    // Integer.parseInt throw.
                    numericId = Integer.parseInt(parser.getAttributeValue(NAMESPACE, "id"));
                    available = Boolean.parseBoolean(parser.getAttributeValue(NAMESPACE, "available"));
                    archived = Boolean.parseBoolean(parser.getAttributeValue(NAMESPACE, "archived"));
                    // This inner loop consumes the children up to groundspeak:cache's own end tag,
                    // so the break below resumes the waypoint loop at the next sibling.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        switch(parser.getName()) {
                            case "groundspeak:name":
                                name = readText(parser);
                                break;
                            case "groundspeak:placed_by":
                                placedBy = readText(parser);
                                break;
                            case "groundspeak:owner":
                                // The id attribute is read before readText moves the parser off
                                // the owner start tag.
                                ownerId = Integer.parseInt(parser.getAttributeValue(NAMESPACE, "id"));
                                ownerName = readText(parser);
                                break;
                            case "groundspeak:type":
                                type = CacheType.fromName(readText(parser));
                                break;
                            case "groundspeak:container":
                                size = ContainerSize.fromDisplayName(readText(parser));
                                break;
                            case "groundspeak:difficulty":
                                // An empty difficulty or terrain element gives an empty string
                                // here, and Double.parseDouble throws on it.
                                difficulty = Double.parseDouble(readText(parser));
                                break;
                            case "groundspeak:terrain":
                                terrain = Double.parseDouble(readText(parser));
                                break;
                            case "groundspeak:encoded_hints":
                                hint = readText(parser);
                                break;
                            case "groundspeak:long_description":
                                description = readText(parser);
                                break;
                            default:
                                skipElement(parser);
                        }
                    }
                    break;
                default:
                    skipElement(parser);
            }
        }

        return new GeoCache(numericId,
            id,
            name,
            date,
            location,
            type,
            size,
            difficulty,
            terrain,
            ownerName,
            ownerId,
            placedBy,
            description,
            hint,
            available,
            archived,
            found);
    }

    /**
     * Returns all element text up to the next end tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // In both cases the parser ends on the element's end tag. An element with no content
        // returns an empty string.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips tags until the matching end tag is found.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // depth counts open tags. From the start of <a><b/></a>, b's start tag raises it to 2, b's
        // end tag lowers it to 1, and a's end tag brings it to 0, leaving the parser on a's end
        // tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
