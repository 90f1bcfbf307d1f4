package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * 토픽 구독 해제가 끝나면 fcm_registered_topics 에서 뺀다.
 */
class UnsubscribeListener extends SubscribeListener
{
	UnsubscribeListener(SSPush_FCM push, String topic, Object lock, Context context)
	{
		// false makes onComplete remove the topic instead of adding it.
		super(topic, lock, context, false);
	}
}
