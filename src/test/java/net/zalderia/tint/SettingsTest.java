/*
 * Tests the download on the settings screen. openSettings fills the credential fields on
 * SettingsActivity, download presses its button, and Host.step and Host.settle advance the login
 * and download that follow. The cases are a successful download whose export the list then shows,
 * an export that cannot be written, a download whose button has been collected, a wrong password,
 * an empty field, and credentials saved on leaving.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.button.MaterialButton;

import net.zalderia.tint.tasks.GeopeitusDownloadTask;
import net.zalderia.tint.tasks.GeopeitusLoginTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingsTest extends AppTest {
    private SettingsActivity settings;

    private void openSettings(String user, String password) {
        Host.start();
        Host.launch();
        // The cast expects the first screen followed after launch to be SettingsActivity.
        settings = (SettingsActivity) Host.follow();
        ((TextView) settings.findViewById(R.id.gp_username_text)).setText(user);
        ((TextView) settings.findViewById(R.id.gp_password_text)).setText(password);
    }

    private TextView download() {
        TextView button = settings.findViewById(R.id.gp_download);
        button.performClick();
        return button;
    }

    @Test
    public void downloadLogsInAndWritesTheExportThatTheListShows() {
        openSettings("juku", "kala123");
        TextView button = download();
        // Two steps let the login finish while the download is still running, so the button's busy
        // text and disabled state can be seen.
        Host.step();
        Host.step();
        assertTrue(ShadowToast.showedToast("Logged in to geopeitus.ee"));
        assertEquals("Downloading…", button.getText().toString());
        assertFalse(button.isEnabled());

        // Settling runs the download to its end, after which the button must be back to its idle
        // text and enabled.
        Host.settle();
        assertTrue(ShadowToast.showedToast("Caches downloaded"));
        assertTrue(App.hasPendingCache);
        assertTrue(new File(settings.getFilesDir(), "gp.gpx").length() > 0);
        assertEquals("Download", button.getText().toString());
        assertTrue(button.isEnabled());

        // Back on the list, the six caches from the newly written export are loaded and shown.
        assertTrue(Host.back() instanceof ListActivity);
        assertEquals(6, App.caches.size());
        assertTrue(Host.screen().contains("Piirikivi"));
    }

    @Test
    public void anExportThatCannotBeWrittenIsReportedFailed() {
        openSettings("juku", "kala123");
        // A directory at the export's path makes writing the file fail.
        new File(settings.getFilesDir(), "gp.gpx").mkdirs();
        download();
        Host.settle();
        assertTrue(ShadowToast.showedToast("Download failed"));
        assertFalse(App.hasPendingCache);
    }

    @Test
    public void aDownloadWhoseButtonIsGoneStillEnds() {
        Host.start();
        // Logs in directly, with null given where a button would go.
        new GeopeitusLoginTask(Host.app(), null).execute("juku", "kala123");
        // MaterialButton needs a themed context, hence the wrapper with the app theme.
        MaterialButton button = new MaterialButton(new ContextThemeWrapper(Host.app(), R.style.AppTheme));
        new GeopeitusDownloadTask(Host.app(), button).execute();
        assertFalse(button.isEnabled());
        button = null; // the Settings screen is closed, and its button goes with it
        // Dropping the test's only reference and asking for a collection lets the button go; the
        // download must still finish and set the pending flag.
        System.gc();
        Host.settle();
        assertTrue(App.hasPendingCache);
    }

    @Test
    public void wrongPasswordFailsAndDownloadsNothing() {
        openSettings("juku", "kala");
        download();
        Host.settle();
        assertTrue(ShadowToast.showedToast("Login to geopeitus.ee failed"));
        assertFalse(App.loggedIn);
        // A failed login stops before any export file is created.
        assertFalse(new File(settings.getFilesDir(), "gp.gpx").exists());
    }

    @Test
    public void emptyFieldSendsNothing() {
        openSettings("juku", "");
        download();
        Host.settle();
        // An empty password sends no request at all, so no toast of any kind appears.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void credentialsAreKeptWhenLeavingAndShownAgain() {
        openSettings("mari", "metsas42");
        Host.leave();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("mari", prefs.getString("gp_username", ""));
        assertEquals("metsas42", prefs.getString("gp_password", ""));

        // Changed behind the screen's back, so comeBack must reload the field from the
        // preferences.
        prefs.edit().putString("gp_username", "juku").commit();
        Host.comeBack();
        assertEquals("juku", ((TextView) settings.findViewById(R.id.gp_username_text)).getText().toString());
    }
}
