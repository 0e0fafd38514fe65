/*
 * Checks start-up: the manifest's application is MyApp, the core was initialised with the absolute
 * cache directory, and the method channel answers getBatteryLevel with 101.
 */
package cn.pritatix.newpoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 0, and the start command: the app starts with its channels registered and the core initialised. */
public class StartTest extends AppTest {
    @Test
    public void appStartsWithChannelsAndCore() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertTrue(coreLog().contains("cppInit " + activity.getCacheDir().getAbsolutePath() + "\n"));
        assertEquals(101, call("getBatteryLevel", null));
    }
}
