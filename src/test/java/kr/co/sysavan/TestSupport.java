package kr.co.sysavan;

import android.content.ContextWrapper;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import kr.co.sysavan.sspatcher.SSSharedAppContext;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: static state kept across tests in one sandbox, and waiting on the main looper. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    /** Points the library's shared context at this test's Application. */
    public static void resetSharedAppContext() throws Exception
    {
        // Clearing mBase first lets initialize give the singleton this test's Application, since
        // ContextWrapper refuses a second base once one is set.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(SSSharedAppContext.sharedInstance(), null);
        SSSharedAppContext.initialize(RuntimeEnvironment.getApplication());
    }

    /** Sets a static field of a class (tests reset the library's singletons with it). */
    public static void setStatic(Class<?> cls, String name, Object value) throws Exception
    {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver works only for static fields.
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception
    {
        // Uses the wall clock, not SystemClock, so a test's shadowed clock does not move the
        // deadline.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets background threads post their work between idles.
            Thread.sleep(10);
        }
    }
}
