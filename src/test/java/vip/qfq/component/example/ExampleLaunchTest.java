/*
 * Checks under Robolectric that a launch of ExampleApplication leaves the SDK started, and that
 * the foreground flag follows the Activity's lifecycle.
 */
package vip.qfq.component.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import vip.qfq.component.sdk.QfqManager;

/**
 * Starts the example app as a launch would: its Application, the startup provider, one Activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleLaunchTest {

    @Test
    public void launch() {
        // The startup provider is created before any Activity exists, so the app must not yet
        // count as foreground.
        Robolectric.setupContentProvider(InitializationProvider.class);
        assertFalse(QfqManager.isAppForeground());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        QfqManager manager = QfqManager.getInstance();
        System.out.println("init: " + manager.isSdkInitSuccess() + ", step: " + manager.getCurrStep()
                + ", foreground: " + QfqManager.isAppForeground());
        // After setup (create, start, resume), the start has succeeded and both foreground
        // accessors report true.
        assertTrue(manager.isSdkInitSuccess() && QfqManager.isAppForeground() && QfqManager.isForeground().getValue());
        activity.pause().stop();
        // Runs the main-looper tasks that fall due within one second, so a delayed background
        // update can land before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(QfqManager.isAppForeground());
        activity.destroy();
    }
}
