package kr.co.sysavan.sspush;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kr.co.sysavan.sspatcher.SSLog;

/**
 * GCM 푸시의 시작점. 게임은 setPushNoti 로 푸시 알림 on/off 를 정하고 startPush 를 부른다.
 */
public class SSPush {
	public static final String TAG = "SSPush";

	/** 토큰 요청/해제를 차례로 실행하는 스레드 */
	public static final Executor sPushThreadExecutor = Executors.newSingleThreadExecutor();

	/**
	 * 클라이언트 (예: SSPush_GCM) 를 만들어 initialize_sspush 를 부른다.
	 * @return 클라이언트를 만들 수 없으면 false
	 */
	public static boolean startPush(Context context, String clientClassName, SSPushConfig config) {
		// When the class cannot be built, nothing is initialized.
		ISSPushClient client = createSSPushClient(clientClassName);
		if (client == null) {
			return false;
		}
		client.initialize_sspush(context, config);
		return true;
	}

	/** 만들 수 없으면 null */
	public static ISSPushClient createSSPushClient(String className) {
		try {
			// Needs a no-argument constructor. Any failure, including a class that is not an
			// ISSPushClient, gives null.
			return (ISSPushClient) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			SSLog.e(TAG, "createSSPushClient failed: " + className, e);
			return null;
		}
	}

	public static String getPushClientClassName(Context c) {
		return SSPushPref.getPref(c, "push_client_class");
	}

	public static void setPushClientClassName(Context c, String className) {
		SSPushPref.setPref(c, "push_client_class", className);
	}

	/** 푸시 알림 on/off (기본 on) */
	public static boolean getPushNoti(Context c) {
		return SSPushPref.getPrefBool(c, "push_noti", true);
	}

	public static void setPushNoti(Context c, boolean on) {
		SSPushPref.setPrefBool(c, "push_noti", on);
	}
}
