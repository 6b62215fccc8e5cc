/*
 * Checks LocationService from start to destroy: once the app launches, it is App.locationService,
 * and it broadcasts location-update only for positions that move. It keeps those positions as its
 * track and, on destroy, writes the track to the default preferences, where a newly set-up service
 * reads the same list back.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationServiceTest extends AppTest {
    private int updates;

    @Test
    public void fixesThatMoveAreBroadcastAndKeptInTheTrackAcrossRestarts() {
        Host.grantLocation();
        LocationService service = Host.start();
        Host.launch();
        assertSame(service, App.locationService);
        // The receiver counts only broadcasts sent after this point, so positions given earlier in
        // setup are not included.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates++;
            }
        }, new IntentFilter("location-update"));

        Host.moveTo(58.38, 26.72, 5);
        // The same place as the previous call, so it adds neither a broadcast nor a track point;
        // three calls give two updates.
        Host.moveTo(58.38, 26.72, 3);
        Host.moveTo(58.381, 26.722, 5);
        assertEquals(2, updates);
        assertEquals(List.of(new LatLng(58.38, 26.72), new LatLng(58.381, 26.722)), service.getTrack());
        assertEquals(new LatLng(58.381, 26.722), service.getLatLng());

        service.onDestroy();
        String track = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("track", "");
        // The stored track holds one ;-separated entry per kept point.
        assertEquals(2, track.split(";").length);
        assertEquals(service.getTrack(), Robolectric.setupService(LocationService.class).getTrack());
    }
}
