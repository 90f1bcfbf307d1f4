/*
 * Turns each incoming FCM message into a local notification and reacts to token refreshes.
 * onMessageReceived builds a PushMessage from the notification part and lets a non-empty
 * sspush_json data entry replace it. It copies every data entry into a Bundle and hands both to
 * PushNotifier. onNewToken defers the token work to a TokenRefreshTask posted on SSPushHelper's
 * handler.
 */
package kr.co.sysavan.sspush;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import kr.co.sysavan.sspatcher.D;

public class SSPushService_FCM extends FirebaseMessagingService
{
	final static String logTag = SSPushHelper.TAG + "_Service_Google";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		RemoteMessage.Notification notification = remoteMessage.getNotification();

		PushMessage push = null;
		if(notification != null)
		{
			push = PushMessage.fromNotification(getApplicationContext(), remoteMessage.getMessageId(), notification.getTitle(), notification.getBody(), null);
		}

		String jsonPayload = data.get("sspush_json");
		if(!TextUtils.isEmpty(jsonPayload))
		{
			// The JSON payload takes precedence: if it fails to load, push becomes null and
			// nothing is shown, even when a notification part was present.
			push = new PushMessage();
			Bundle b = new Bundle();
			b.putString("msg_id", remoteMessage.getMessageId());
			b.putString("sspush_json", jsonPayload);
			if(!push.loadFromBundle(getApplicationContext(), b)) push = null;
		}

		// 메시지 데이터를 Bundle 로 복사
		Bundle b = new Bundle();
		for (Map.Entry<String,String> entry : data.entrySet())
		{
			b.putString(entry.getKey(), entry.getValue());
		}

		if(push != null)
		{
			PushNotifier.showNotification(getApplicationContext(), push, new Random().nextInt(), b, "fcm");
		}
	}

	@Override
	public void onNewToken(String token)
	{
		D.debug(logTag, "onNewToken()");
		SSPushHelper.handler.post(new TokenRefreshTask(this));
	}
}
