/*
 * Posts one notification for a push message. On API 26 and above it first makes sure the sspush
 * channel exists; it then sets the title, body, ticker and auto-cancel, and attaches the app's
 * launch intent carrying the push data. The pair (method, id) identifies the notification, so
 * posting again with the same pair replaces the earlier one.
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import kr.co.sysavan.ssgamelib.R;

/**
 * 푸시 알림을 띄운다. 누르면 앱의 launch activity 가 data 를 받아 열린다.
 */
public class PushNotifier
{
	static final String CHANNEL_ID = "sspush";

	/**
	 * @param id     알림 id
	 * @param method "fcm" / "gcm" (알림 tag)
	 */
	public static void showNotification(Context context, PushMessage message, int id, Bundle data, String method)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Creating a channel whose id already exists adds no new channel, so calling this for
			// every notification is fine. Builders on API 26+ must name a channel.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.sspush_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.sspush_small_icon)
				.setContentTitle(message.title)
				.setContentText(message.body)
				.setTicker(message.ticker)
				.setAutoCancel(true);

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// An app without a launch activity gets a notification that does nothing when tapped.
		if (intent != null)
		{
			intent.putExtras(data);
			// The notification id is also the request code, so each id gets its own PendingIntent.
			// FLAG_UPDATE_CURRENT replaces the extras when an id is reused, and FLAG_IMMUTABLE is
			// required from API 31.
			builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(method, id, builder.build());
	}
}
