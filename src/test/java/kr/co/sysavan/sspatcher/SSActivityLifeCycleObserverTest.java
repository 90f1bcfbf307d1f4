/*
 * Checks SSActivityLifeCycleObserver's static foreground tracking. After gSharedCallback is
 * cleared, initialize(null) leaves the observer reporting background and no class. Initializing
 * with the application lets a resume mark the app foreground and record the activity's class.
 * Pause keeps it foreground and stop clears that, while the recorded class stays.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;

import kr.co.sysavan.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SSActivityLifeCycleObserverTest
{
    /**
     * A public static subclass, so Robolectric can create it and the recorded class is told apart
     * from plain Activity.
     */
    public static class GameActivity extends Activity
    {
    }

    @Test
    public void tracksForegroundAndLastResumedActivity() throws Exception
    {
        TestSupport.setStatic(SSActivityLifeCycleObserver.class, "gSharedCallback", null);
        // With no application nothing is registered, so the observer reports background and no
        // class.
        SSActivityLifeCycleObserver.initialize(null);
        assertFalse(SSActivityLifeCycleObserver.isActivityRunningOnForeground());
        assertNull(SSActivityLifeCycleObserver.getLastResumedActivityClass());

        SSActivityLifeCycleObserver.initialize(RuntimeEnvironment.getApplication());
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create().start().resume();
        assertTrue(SSActivityLifeCycleObserver.isActivityRunningOnForeground());
        assertEquals(GameActivity.class, SSActivityLifeCycleObserver.getLastResumedActivityClass());

        controller.pause();
        // A pause alone does not count as leaving the foreground; the stop below does.
        assertTrue(SSActivityLifeCycleObserver.isActivityRunningOnForeground());
        controller.stop();
        assertFalse(SSActivityLifeCycleObserver.isActivityRunningOnForeground());
        assertEquals(GameActivity.class, SSActivityLifeCycleObserver.getLastResumedActivityClass());
    }
}
