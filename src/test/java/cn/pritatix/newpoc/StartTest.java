package cn.pritatix.newpoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 0: the app starts from its manifest with the channels registered and the core initialised. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithChannelsAndCore() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        String log = new String(Files.readAllBytes(new File(activity.getCacheDir(), "poc.log").toPath()));
        assertTrue(log, log.contains("cppInit " + activity.getCacheDir().getAbsolutePath()));
        assertEquals(101, activity.getFlutterView().invoke("call.pritatix.cn", "getBatteryLevel", null));
    }
}
