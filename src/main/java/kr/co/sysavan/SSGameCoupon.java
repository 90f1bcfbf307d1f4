/*
 * Builds coupon registration page requests and posts them to a shared Handler, in two forms that
 * differ only in the tz_offset entry and the task class they post. Each request carries either the
 * session key or, when there is none, a user agent taken from mAct, so setActivity must be called
 * before a call made without a session. Both forms turn the trailing conds arguments into a JSON
 * condition string and share one CouponListenerImpl as the result listener.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sscoupon.SSCouponRegisterResultListener;
import kr.co.sysavan.sscoupon.SSCouponRequestConfig;
import kr.co.sysavan.sspatcher.SessionInfo;
import kr.co.sysavan.sspatcher.UserAgentUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameCoupon {
	static Activity mAct = null;
	static CommonGLQueueMessage mQueueMessage = null;
	static SSGameCouponUnityHandler mUnityHandler = null;

	public interface SSGameCouponQueueMessage extends CommonGLQueueMessage {

	}

	public interface SSGameCouponUnityHandler {
		void onCouponRegister(boolean success, String message);

		void onClosed();
	}

	public static void setActivity(Activity activity) {
		mAct = activity;
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}

	public static void setUnityHandler(SSGameCouponUnityHandler handler) {
		mUnityHandler = handler;
	}
	
	public static native void onSSGameCouponRegister(boolean success, String message);
	
	
	
	static Handler mHandler = new CouponHandler();
	private static SSCouponRegisterResultListener mCouponListener = new CouponListenerImpl();
	
	public static void showRegisterPageWithTimeZone(String title, String tz_offset, String...conds) {

		String sessionKey = SessionInfo.getInstance().getSessionKey();
		SSCouponRequestConfig request = new SSCouponRequestConfig();

		request.setUrl("https://coupon.gameservice.example/webview/v1/");

		// sesskion key 없을 경우는 USERAGENT를 이용!!! 
		if (sessionKey == null) {
			request.setUserAgent(UserAgentUtil.getUserAgent(mAct));
		} else {
			request.setSessionKey(sessionKey);
		}

		// 자동등록 적용 - 고정값.
		request.put("auto", "auto");

		request.put("overview", "true");
		request.put("overwriteuseragent", "false");
		request.setRegisterResultListener(mCouponListener);
		
		// conds is read as key, value pairs: ("level", "10", "vip") becomes {"level":"10"}, and
		// the trailing unpaired key is dropped by the break.
		JSONObject jsObj = new JSONObject();
		// A JSONException, such as one from a null key, ends the loop, and the pairs added before
		// it are still sent.
		try {
			for (int i = 0; i < conds.length; i=i+2) {
				if (i+1 < conds.length) {
					jsObj.put(conds[i], conds[i+1]);
				} else {
					break;
				}
			}
		} catch (JSONException e) {}
		// The condition is always sent as a JSON string, "{}" when conds is empty.
		request.put("condition", jsObj.toString());
		// tz_offset is put exactly as given, with no format check.
		request.put("tz_offset", tz_offset);
		
		mHandler.post(new CouponTimeZonePageTask(request));
	}
	/**
	 * Builds the same request as showRegisterPageWithTimeZone, without tz_offset, and posts it as
	 * a CouponPageTask.
	 */
	public static void showRegisterPage(String title, String...conds) {

		String sessionKey = SessionInfo.getInstance().getSessionKey();
		SSCouponRequestConfig request = new SSCouponRequestConfig();

		request.setUrl("https://coupon.gameservice.example/webview/v1/");

		// sesskion key 없을 경우는 USERAGENT를 이용!!! 
		if (sessionKey == null) {
			request.setUserAgent(UserAgentUtil.getUserAgent(mAct));
		} else {
			request.setSessionKey(sessionKey);
		}

		// 자동등록 적용 - 고정값.
		request.put("auto", "auto");

		request.put("overview", "true");
		request.put("overwriteuseragent", "false");
		request.setRegisterResultListener(mCouponListener);
		
		JSONObject jsObj = new JSONObject();
		try {
			for (int i = 0; i < conds.length; i=i+2) {
				if (i+1 < conds.length) {
					jsObj.put(conds[i], conds[i+1]);
				} else {
					break;
				}
			}
		} catch (JSONException e) {}
		request.put("condition", jsObj.toString());
		
		mHandler.post(new CouponPageTask(request));
	}
}
