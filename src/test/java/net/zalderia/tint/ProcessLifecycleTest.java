/*
 * Checks what starting and leaving the app do with LocationService and the saved login. On launch,
 * the started service becomes App.locationService, and the app logs in when a user name and
 * password are saved. On leave, it logs out and unbinds one service connection. Without saved
 * credentials, no toast appears and the app stays logged out.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProcessLifecycleTest extends AppTest {
    @Test
    public void startBindsTheServiceAndLogsInAndStopLogsOutAndUnbinds() {
        LocationService service = Host.start();
        // commit writes synchronously, so the launch that follows already sees the credentials.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("gp_username", "juku").putString("gp_password", "kala123").commit();
        Host.launch();
        assertSame(service, App.locationService);
        assertTrue(ShadowToast.showedToast("Logged in to geopeitus.ee"));
        assertTrue(App.loggedIn);

        Host.leave();
        assertTrue(ShadowToast.showedToast("Logged out from geopeitus.ee"));
        assertFalse(App.loggedIn);
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
    }

    @Test
    public void startWithoutSavedCredentialsSendsNothing() {
        Host.start();
        Host.launch();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(App.loggedIn);
    }
}
