/*
 * Holds one cache's details, its logs and log counts, plus position data computed from the device
 * location. setCoordinates keeps the Location, the map LatLng and the Lambert projection point in
 * step. updateFromLocation fills the distance, bearings and accuracy that compareTo and the label
 * methods read. As a ClusterItem, it is placed on a clustered map by getPosition and labelled with
 * getTitle and getSnippet.
 */
package net.zalderia.tint.cache;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;
import java.util.List;

import net.zalderia.tint.App;
import net.zalderia.tint.LambertConformalPoint;

public class GeoCache implements Comparable<GeoCache>, ClusterItem {
    private LatLng latLng;
    private Location location;
    private LambertConformalPoint positionInfo;
    /**
     * Distance in meters from the device; it stays -1 until updateFromLocation runs, which makes
     * compareTo fall back to names.
     */
    private double distance;
    /**
     * Bearing to the cache relative to the device heading when one is reported, otherwise 0.
     */
    private float deviceBearing;
    private float bearingToCache;
    public boolean highlighted;
    private float accuracy;
    public final int numericId;
    final String waypointCode;
    public final String name;
    final Date placedDate;
    public final CacheType type;
    final ContainerSize size;
    final double difficulty;
    final double terrain;
    public List<Integer> imageIds;
    public final String ownerName;
    public final String placedBy;
    final String description;
    final String hint;
    public final boolean available;
    public final boolean archived;
    public List<LogEntry> logs;
    public List<LogEntry> filteredLogs;
    public int foundCount;
    public int notFoundCount;
    public int commentCount;
    public int maintenanceCount;
    public int maintenanceRequestCount;
    public int archivingRequestCount;
    public final boolean found;
    public final boolean ownCache;

    public GeoCache(int id, String code, String name, Date placed, Location location, CacheType type, ContainerSize size, double difficulty, double terrain, String ownerName, int ownerId,
                    String placedBy, String description, String hint, boolean available, boolean archived, boolean found) {
        this.numericId = id;
        this.waypointCode = code;
        this.name = name;
        this.placedDate = placed;
        setLocation(location);
        this.type = type;
        this.size = size;
        this.difficulty = difficulty;
        this.terrain = terrain;
        this.placedBy = placedBy;
        this.ownerName = ownerName;
        // A null description becomes empty and any other is trimmed, so later string operations
        // always have a value.
        this.description = description == null ? "" : description.trim();
        this.hint = hint;
        // An archived cache always counts as available, so that only archived marks it.
        this.available = archived || available;
        this.archived = archived;
        // A cache owned by the current user is never marked found. App.username must
        // be non-null here.
        if (App.username.equals(ownerName)) {
            this.found = false;
            this.ownCache = true;
        }
        else {
            this.found = found;
            this.ownCache = false;
        }
        distance = -1;
        deviceBearing = 0;
        bearingToCache = 0;
        highlighted = false;
    }

    private String formatAccuracy() {
        return "±" + Math.round(this.accuracy) + "m";
    }

    private String formatBearing() {
        return Math.round(this.bearingToCache) + "°";
    }

    @Override
    public int compareTo(GeoCache other) {
        // Only this cache's distance is checked. With distances 120 and 80, this cache sorts after
        // the other; before any location update, caches sort by name.
        if (distance >= 0) {
            return Double.compare(distance, other.distance);
        }
        return name.compareTo(other.name);
    }

    @Override
    public String getSnippet() {
        // For difficulty 2.5, terrain 1.5, SMALL, and 1234 m away at ±5 m and 30°, this gives
        // "2.5/1.5 small (1km 234m ±5m 30°)".
        return difficulty + "/" + terrain + " " + size.toString().toLowerCase() + " (" + getDistanceLabel() + ")";
    }

    public void setCoordinates(double latitude, double longitude) {
        // A fresh Location is built each time, so the one passed to setLocation is not kept, only
        // its coordinates.
        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        latLng = new LatLng(latitude, longitude);
        positionInfo = new LambertConformalPoint(location);
    }

    public void setLocation(Location location) {
        setCoordinates(location.getLatitude(), location.getLongitude());
    }

    public float getDeviceBearing() {
        return deviceBearing;
    }

    public void updateFromLocation(Location deviceLocation) {
        if (deviceLocation == null) {
            return;
        }
        this.distance = deviceLocation.distanceTo(this.location);
        this.bearingToCache = deviceLocation.bearingTo(this.location);
        // bearingTo returns -180 to 180, and this shifts the result to 0 to 360; for example, -90
        // becomes 270.
        if (this.bearingToCache < 0) {
            this.bearingToCache += 360;
        }
        this.deviceBearing = deviceLocation.getBearing();
        // Make the bearing relative to the device heading when one is known
        if (this.deviceBearing > 0) {
            // For a cache at 30° and a heading of 90°, this gives -60, which wraps to 300. A
            // heading of exactly 0 counts as none and leaves deviceBearing at 0.
            this.deviceBearing = this.bearingToCache - this.deviceBearing;
            if (this.deviceBearing < 0) {
                this.deviceBearing += 360;
            }
        }
        this.accuracy = deviceLocation.getAccuracy();
    }

    @Override
    public LatLng getPosition() {
        return latLng;
    }

    public String getDistanceLabel() {
        return formatDistance() + " " + formatAccuracy() + " " + formatBearing();
    }

    public String formatDistance() {
        // Truncates rather than rounds: 999.9 gives "999m", and 1234.5 gives "1km 234m".
        return distance < 1000 ? ((int) distance) + "m" : ((int) (distance / 1000)) + "km " + ((int) (distance % 1000)) + "m";
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public String getTitle() {
        return name;
    }

    LambertConformalPoint getPositionInfo() {
        return positionInfo;
    }
}
