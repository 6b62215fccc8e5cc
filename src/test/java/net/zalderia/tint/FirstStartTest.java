/*
 * Checks the first start: with no usable export on disk, the list sends the user to Settings.
 * Location fixes reach LocationService only after the permission request is answered with a grant.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class FirstStartTest extends AppTest {
    @Test
    public void listWithoutExportOpensSettingsAndAGrantStartsLocationUpdates() {
        // The fresh process has no export and no account saved.
        Host.start();
        ListActivity list = (ListActivity) Host.launch();
        assertTrue(Host.follow() instanceof SettingsActivity);
        // The second text shown is the empty user-name field's hint.
        assertEquals("[User name]", Host.screen().get(1));

        PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // A fix before the grant leaves the service without a location.
        Host.moveTo(58.38, 26.72, 5);
        assertNull(App.locationService.getLocation());

        Host.grantLocation();
        // The list gets the grant result passed by hand, with request code 1 as it asked; only
        // fixes after this reach the service.
        list.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.moveTo(58.39, 26.73, 5);
        assertEquals(58.39, App.locationService.getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void anExportThatIsNoGpxSendsTheListToSettings() throws Exception {
        Host.start();
        // An HTML login page stands in the export's place, so it gives no caches and the list
        // opens Settings.
        Files.write(new File(Host.app().getFilesDir(), "gp.gpx").toPath(),
                "<!DOCTYPE html>\n<html><body><form method=\"post\" action=\"/site/login\"></form></body></html>".getBytes());
        Host.launch();
        assertTrue(Host.follow() instanceof SettingsActivity);
        assertEquals(0, App.caches.size());
    }
}
