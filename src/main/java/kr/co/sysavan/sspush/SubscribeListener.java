/*
 * Completion callback for a topic subscribe or unsubscribe task. On success it rewrites the
 * comma-separated fcm_registered_topics preference, adding or removing its one topic; on failure
 * it only logs. The read, change and write all run inside the lock object it was given, so
 * concurrent callbacks sharing that object do not overwrite each other's updates.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * 토픽 구독이 끝나면 fcm_registered_topics 에 더한다. (UnsubscribeListener 는 뺀다)
 */
class SubscribeListener implements OnCompleteListener<Void>
{
	private final String topic;
	private final Object lock;
	private final Context context;
	private final boolean subscribe;

	SubscribeListener(SSPush_FCM push, String topic, Object lock, Context context)
	{
		this(topic, lock, context, true);
	}

	SubscribeListener(String topic, Object lock, Context context, boolean subscribe)
	{
		this.topic = topic;
		this.lock = lock;
		this.context = context;
		this.subscribe = subscribe;
	}

	@Override
	public void onComplete(Task<Void> task)
	{
		if (!task.isSuccessful())
		{
			Log.e(SSPush_FCM.logTag, "topic " + topic + " failed", task.getException());
			return;
		}
		synchronized (lock)
		{
			// The stored string is split on commas into a sorted TreeSet, which drops duplicates,
			// and the blank entry left by doubled commas is removed. For example, "b,,a" plus
			// topic c is saved as "a,b,c".
			TreeSet<String> topics = new TreeSet<String>(Arrays.asList(PreferenceStore.getString(context, "fcm_registered_topics").split(",")));
			topics.remove("");
			if (subscribe)
				topics.add(topic);
			else
				topics.remove(topic);
			PreferenceStore.putString(context, "fcm_registered_topics", TextUtils.join(",", topics));
		}
	}
}
