/*
 * Handles the result of a Firebase instance-id request. On success it stores the token, marks
 * registration dirty when the token differs from the stored one, and always asks SSPush_FCM to
 * register the device. On failure it only logs.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/**
 * instance token 을 받아 보관하고 (바뀌면 dirty) 기기를 등록한다.
 */
class InstanceTokenListener implements OnCompleteListener<InstanceIdResult>
{
	private final SSPush_FCM push;
	private final Context context;

	InstanceTokenListener(SSPush_FCM push, Context context)
	{
		this.push = push;
		this.context = context;
	}

	@Override
	public void onComplete(Task<InstanceIdResult> task)
	{
		if (!task.isSuccessful())
		{
			Log.e(SSPush_FCM.logTag, "getInstanceId failed", task.getException());
			return;
		}
		String token = task.getResult().getToken();
		// The stored default is "", so the first token always differs and sets dirty. An unchanged
		// token leaves dirty as it was.
		if (!token.equals(PreferenceStore.getString(context, "fcm_device_token")))
		{
			PreferenceStore.putString(context, "fcm_device_token", token);
			PreferenceStore.putBoolean(context, "dirty", true);
		}
		push.registerDevice(context);
	}
}
