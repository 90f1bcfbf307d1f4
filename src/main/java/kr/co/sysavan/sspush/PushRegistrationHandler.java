/*
 * Two ways to start push registration, one taking a RegistrationCallback and one without;
 * LibraryCallback uses registerForPush.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

public interface PushRegistrationHandler
{
	void registerWithCallback(Context context, RegistrationCallback cb);

	void registerForPush(Context context);
}
