/*
 * Base for the job tests: before each test, Robolectric builds MainActivity through resume, and
 * the helpers act as the Dart side. call uses the method channel, events and coreLog read what the
 * app sent to Flutter and to the core, and await polls for work done on other threads.
 */
package cn.pritatix.newpoc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app as Robolectric starts it from its manifest, seen from the Dart side and from the core's log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() {
        // setup runs the lifecycle through resume, so start-up work is already done.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    Object call(String method, Object arguments) {
        // The stub runs the handler on the test thread; an answer given later comes back as null.
        return activity.getFlutterView().invoke("call.pritatix.cn", method, arguments);
    }

    /** The events Flutter got so far, after the main looper has run what was posted to it. */
    List<Object> events() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFlutterView().sent("event.pritatix.cn/app2flutter");
    }

    /** What reached the core stand-in, one call a line. */
    String coreLog() {
        try {
            // Rereads the whole file each time; a missing log fails the test with an unchecked
            // error.
            return new String(Files.readAllBytes(new File(activity.getCacheDir(), "poc.log").toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits up to 5 s for the app's own threads, running the main looper meanwhile. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
