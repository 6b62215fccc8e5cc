package net.zalderia.tint;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric: the Application from the manifest, the launcher
 * activity from its MAIN/LAUNCHER filter, the host's part played by Host (the stand-in site, the
 * manifest's providers, LocationService bound, the main looper run). It prints what the screen in
 * front shows and ends. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host.start();
        Host.launch();
        Host.follow();
        System.out.println("== " + Host.front().getClass().getSimpleName());
        for (String text : Host.screen()) {
            System.out.println(text);
        }
        for (Toast toast : shadowOf(Host.app()).getShownToasts()) {
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        Host.leave();
    }
}
