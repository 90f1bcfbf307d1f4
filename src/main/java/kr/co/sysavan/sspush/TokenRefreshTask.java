/*
 * Runnable that calls SSPushHelper.startPush again with the held context, so the device registers
 * once more.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * 토큰이 바뀌었을 때 다시 등록한다.
 */
class TokenRefreshTask implements Runnable
{
	private final Context context;

	TokenRefreshTask(Context context)
	{
		this.context = context;
	}

	@Override
	public void run()
	{
		SSPushHelper.startPush(context);
	}
}
