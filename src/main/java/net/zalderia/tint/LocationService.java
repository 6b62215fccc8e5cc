/*
 * A bound service that asks the fused location provider for high-accuracy fixes at one-second
 * intervals. It keeps the latest fix and a time-keyed track of positions, and announces each new
 * position with a local "location-update" broadcast. onCreate restores the track from the default
 * preferences and starts updates; onDestroy stops updates and saves the track back as one string.
 * Clients reach the service through LocationBinder, then read the latest location, its accuracy or
 * a copy of the track.
 */
package net.zalderia.tint;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.log.Log;

public class LocationService extends Service {
    private FusedLocationProviderClient locationClient;
    /**
     * The latest recorded fix; it is null until the first one, and getLocation hands that null to
     * callers.
     */
    private Location lastLocation;
    private LatLng lastLatLng;
    /**
     * Positions keyed by fix time in milliseconds, in insertion order, and saved across service
     * restarts.
     */
    private TrackCache<Long, LatLng> track;
    private SharedPreferences prefs;
    private final IBinder binder = new LocationBinder();

    /**
     * Records a fix only when its latitude or longitude differs from the last recorded fix by more
     * than 1E-6 degrees, so repeated identical fixes neither broadcast nor grow the track. For
     * example, latitude 52.0000005 after 52.0 (same longitude) differs by 5E-7 and is skipped.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) return;

            for (Location location : locationResult.getLocations()) {
                double lat = location.getLatitude(), lon = location.getLongitude();
                if (lastLocation == null || Math.abs(lat - lastLocation.getLatitude()) > 1E-6
                        || Math.abs(lon - lastLocation.getLongitude()) > 1E-6) {
                    Log.info("new location: " + location.getProvider() + " "
                            + location.getAccuracy() + "m N" + lat + " E" + lon);
                    recordLocation(location);
                }
            }
        }
    };

    /**
     * The fields are set before the broadcast, so receivers calling getLocation see this fix. A
     * fix with a time already in the track replaces that point instead of adding a new one.
     */
    private void recordLocation(Location location) {
        lastLocation = location;
        lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        track.put(lastLocation.getTime(), lastLatLng);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("location-update"));
    }

    public LatLng getLatLng() {
        return lastLatLng;
    }

    public Location getLocation() {
        return lastLocation;
    }

    public float getAccuracy() {
        // Returns 0 when no fix has been recorded.
        return lastLocation != null ? lastLocation.getAccuracy() : 0;
    }

    public List<LatLng> getTrack() {
        // Builds a new list each call, oldest point first, so callers cannot change the stored
        // track through it.
        return new ArrayList<>(track.values());
    }

    public void stopLocationUpdates() {
        Log.info("removing location updates");
        // Depends on startLocationUpdates having created locationClient.
        locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Creates a new client on each call. With both permissions granted, it records the last known
     * location if one exists, then requests updates. Without them, no request is made;
     * ListActivity calls this again once permission is granted.
     */
    public void startLocationUpdates() {
        LocationRequest request = new LocationRequest();
        request.setInterval(1000L);
        request.setFastestInterval(1000L);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationClient = new FusedLocationProviderClient(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        Log.info("last known location " + location.getLatitude()
                                + "," + location.getLongitude());
                        recordLocation(location);
                    }
                }
            });

            Log.info("requesting location updates");
            locationClient.requestLocationUpdates(request, locationCallback, null);
        }
    }

    /**
     * Returned from onBind, so a bound client in the same process can reach this service instance.
     */
    class LocationBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    // Keeps at most capacity points and drops points older than one day.
    private class TrackCache<K, V> extends LinkedHashMap<K, V> {
        private final int capacity;

        private TrackCache(int capacity) {
            this.capacity = capacity;
        }

        /**
         * LinkedHashMap calls this after each put, and it can remove only the single oldest entry:
         * when the size exceeds capacity, or when that entry's key is more than 86,400,000 ms (24
         * hours) before now. Keys must therefore be Long millisecond timestamps.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > capacity || Calendar.getInstance().getTimeInMillis() - (Long)eldest.getKey()
                    > 24 * 3600 * 1000;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.info("onCreate");
        // Holds at most 10000 points; the oldest are removed as new fixes arrive.
        track = new TrackCache<>(10000);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored format is time,lat,lon entries joined by ';', as written in onDestroy. For
        // example, "1000,52.1,4.3;2000,52.2,4.4" restores two points.
        String encodedTrack = prefs.getString("track", "");
        // A malformed number stops reading at that entry; points already added stay in the track.
        try {
            if (!encodedTrack.isEmpty()) {
                Log.info(encodedTrack);
                String[] lines = encodedTrack.split(";");
                for (String line : lines) {
                    String[] point = line.split(",");
                    track.put(Long.parseLong(point[0]),
                            new LatLng(Double.parseDouble(point[1]),
                                    Double.parseDouble(point[2])));
                }
            }
        }
        catch (NumberFormatException e) {
        }

        // Starts updates straight away; without permission, nothing is requested yet.
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        Log.info("onDestroy");
        stopLocationUpdates();
        // Encodes the points oldest first in the format onCreate parses and drops the trailing
        // ';'. An empty track is saved as an empty string, which onCreate skips.
        StringBuilder encodedTrack = new StringBuilder();
        for (Map.Entry<Long, LatLng> entry : track.entrySet()) {
            encodedTrack.append(entry.getKey()).append(',')
                .append(entry.getValue().latitude).append(',')
                .append(entry.getValue().longitude).append(';');
        }
        if (encodedTrack.length() > 0) {
            encodedTrack.setLength(encodedTrack.length() - 1);
        }
        String encodedTrackString = encodedTrack.toString();
        Log.info(encodedTrackString);
        prefs.edit().putString("track", encodedTrackString).apply();
        super.onDestroy();
    }
}
