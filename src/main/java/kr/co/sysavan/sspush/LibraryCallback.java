package kr.co.sysavan.sspush;

import android.content.Context;

import kr.co.sysavan.sspatcher.PurchaseStatus;

/**
 * 결제 사용자 여부가 바뀌면 다시 등록해 토픽 (ss_paid_user) 을 맞춘다.
 */
class LibraryCallback implements PurchaseStatus.Listener
{
	private final PushRegistrationHandler handler;

	LibraryCallback(PushRegistrationHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onPaidUserChanged(Context context, boolean paid)
	{
		// The paid value is not passed on. Using the application context avoids holding a
		// shorter-lived one.
		handler.registerForPush(context.getApplicationContext());
	}
}
