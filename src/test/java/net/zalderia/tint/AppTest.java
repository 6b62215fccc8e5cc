package net.zalderia.tint;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test that runs the app on Host: at its end the user leaves the app, as on a device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void leaveApp() {
        Host.leave();
    }
}
