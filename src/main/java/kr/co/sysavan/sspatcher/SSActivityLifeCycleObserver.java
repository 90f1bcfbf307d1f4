package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

/**
 * 가장 유용하게 사용 될 수 있는 정보는, 백그라운드 전환 여부.
 * 외부에는 포그라운드 여부와 마지막으로 resume 된 Activity 클래스만 제공한다.
 */

public class SSActivityLifeCycleObserver
{
    private static SharedActivityLifeCycleCallback gSharedCallback;

    /**
     * Idempotent: only the first non-null Application registers callbacks; later calls, and all
     * calls below API 14, do nothing.
     */
    public static void initialize(Application a)
    {
        // 처음 초기화. 이 때 한번만 한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (a == null)
            {
                // null 이면 아무것도 하지 않는다.
            }
            else
            {
                if (gSharedCallback == null)
                {
                    SSSharedAppContext.initialize(a);
                    gSharedCallback = new SharedActivityLifeCycleCallback();
                    a.registerActivityLifecycleCallbacks(gSharedCallback);
                }
            }
        }
    }

    public static boolean isActivityRunningOnForeground()
    {
        // Only call in main thread.
        return gSharedCallback != null ? !gSharedCallback.startedActivity.isEmpty()  : false;
    }

    /**
     * @warning 첫 실행의 경우는 null 이 리턴 될 수 있음에 유의하세요.
     * @return Activity class or null if first executing.
     */
    public static Class<? extends Activity> getLastResumedActivityClass() {
        return (gSharedCallback != null) ? gSharedCallback.lastResumedActivityClass : null;
    }

    // holds info about the currenct running activites
    private static class SharedActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks
    {
        WeakHashMap<Activity, Void> startedActivity = new WeakHashMap<>();
        Class<? extends Activity> lastResumedActivityClass = null;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivity.put(activity, null);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Also added on resume, so an activity whose start was missed still counts as
            // foreground.
            startedActivity.put(activity, null);
            // Keeps the class, not the instance, so no activity is held alive.
            lastResumedActivityClass = activity.getClass();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Removed on stop rather than pause, so a paused but visible activity still counts as
            // foreground.
            startedActivity.remove(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
