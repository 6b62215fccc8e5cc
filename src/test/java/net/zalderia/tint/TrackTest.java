/*
 * Tests how LocationService restores the track stored in preferences as ;-separated
 * time,latitude,longitude entries. Points older than a day are dropped, and reading stops at the
 * first entry that does not parse. The count of points is capped, and destroy writes back only
 * what was kept.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private static LocationService serviceWithTrack(String track) {
        // commit writes synchronously, so the service set up next reads this track when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("track", track).commit();
        return Robolectric.setupService(LocationService.class);
    }

    @Test
    public void storedTrackDropsDayOldPointsAndStopsAtABadOne() {
        long now = System.currentTimeMillis();
        // 25 × 3600 × 1000 ms is 25 hours, older than a day, so the first point goes; the x
        // latitude ends reading, so the 58.4 point after it is lost as well.
        LocationService service = serviceWithTrack((now - 25 * 3600 * 1000) + ",58.0,26.0;" + (now - 1000) + ",58.1,26.1;"
                + now + ",58.2,26.2;" + (now + 1) + ",x,26.3;" + (now + 2) + ",58.4,26.4");
        assertEquals(List.of(new LatLng(58.1, 26.1), new LatLng(58.2, 26.2)), service.getTrack());

        service.onDestroy();
        assertEquals((now - 1000) + ",58.1,26.1;" + now + ",58.2,26.2",
                PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("track", ""));
    }

    @Test
    public void trackKeepsTheNewestTenThousandPoints() {
        long now = System.currentTimeMillis();
        StringBuilder track = new StringBuilder();
        for (int i = 0; i < 10001; i++) {
            // This builds 10001 points with longitudes 0 to 10000, all within the last day; the
            // oldest, longitude 0, falls past the 10000 limit, so the first kept point has
            // longitude 1.
            track.append(now - 10001 + i).append(",58,").append(i).append(i < 10000 ? ";" : "");
        }
        List<LatLng> kept = serviceWithTrack(track.toString()).getTrack();
        assertEquals(10000, kept.size());
        assertEquals(1, kept.get(0).longitude, 0);
    }
}
