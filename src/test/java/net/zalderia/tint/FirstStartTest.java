package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void launcherListFindsNoCachesAndOpensSettings() {
        Host.start();
        assertTrue(Host.launch() instanceof ListActivity);

        assertTrue(Host.follow() instanceof SettingsActivity);
        assertEquals("[User name]", Host.screen().get(1));
    }
}
