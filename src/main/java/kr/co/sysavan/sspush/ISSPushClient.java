/*
 * The contract a push client implements: it is set up with a context and config, then asked to
 * register the device for push.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * 푸시 클라이언트 (SSPush_GCM)
 */
public interface ISSPushClient {
	void initialize_sspush(Context c, SSPushConfig conf);

	void registerPushService(Context c);
}
