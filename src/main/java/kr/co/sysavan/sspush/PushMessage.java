package kr.co.sysavan.sspush;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 보여 줄 푸시 한 건. FCM notification 이나 sspush_json 페이로드 ({"title": "...", "body": "..."}) 에서 만든다.
 * 제목이 없으면 앱 이름.
 */
public class PushMessage
{
	String msgId;
	String title;
	String body;
	String ticker;

	public static PushMessage fromNotification(Context context, String msgId, String title, String body, String ticker)
	{
		PushMessage push = new PushMessage();
		push.msgId = msgId;
		// A null title falls back to the app label. Body and ticker are kept as given, null
		// included.
		push.title = title != null ? title : appName(context);
		push.body = body;
		push.ticker = ticker;
		return push;
	}

	/** msg_id 와 sspush_json 을 읽는다. 읽을 수 없으면 false */
	public boolean loadFromBundle(Context context, Bundle b)
	{
		try
		{
			JSONObject json = new JSONObject(b.getString("sspush_json"));
			// Fields are set one at a time, so on failure msgId and title may already be
			// overwritten.
			msgId = b.getString("msg_id");
			title = json.optString("title", appName(context));
			// Body is required, since getString throws when it is missing, while title has a
			// default.
			body = json.getString("body");
			return true;
		}
		catch (JSONException | NullPointerException e)
		{
			Log.e(SSPushHelper.TAG, "bad sspush_json", e);
			return false;
		}
	}

	private static String appName(Context context)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
