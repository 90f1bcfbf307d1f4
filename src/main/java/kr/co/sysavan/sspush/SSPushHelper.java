package kr.co.sysavan.sspush;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * FCM 푸시의 시작점. 게임은 사용자 동의를 setUserAgreed 로 알려 주고 startPush 를 한 번 부른다.
 */
public class SSPushHelper
{
	public static final String TAG = "SSPush";

	/** 메인 스레드 핸들러 */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Created on the first startPush and reused after that; only the synchronized startPush
	 * touches it.
	 */
	private static SSPush_FCM gPush = null;

	/** 푸시를 켠다: SSPush_FCM 으로 등록한다. */
	public static synchronized void startPush(Context context)
	{
		if (gPush == null)
		{
			gPush = new SSPush_FCM();
		}
		// Runs on every call, not only the first, so TokenRefreshTask re-registers through the
		// same instance.
		gPush.registerWithCallback(context, null);
	}

	public static boolean isUserAgreed(Context context)
	{
		// Reads false until setUserAgreed has stored a value.
		return PreferenceStore.getBoolean(context, "user_agreed", false);
	}

	public static void setUserAgreed(Context context, boolean agreed)
	{
		PreferenceStore.putBoolean(context, "user_agreed", agreed);
	}

	public static void setComponentEnabled(Context context, String className)
	{
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), className),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
}
