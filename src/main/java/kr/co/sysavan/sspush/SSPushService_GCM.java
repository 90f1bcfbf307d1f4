package kr.co.sysavan.sspush;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.util.Random;

import kr.co.sysavan.sspatcher.SSLog;

/**
 * 구글 GCM 서비스
 */
public class SSPushService_GCM extends GcmListenerService {
	static final String TAG = SSPush.TAG + "_Service_Google";
	
    /**
     * 푸시를 수신하면 불리는 콜백
     * FCM 과 같은 PushMessage/PushNotifier 로 푸시를 처리하도록 한다.
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
		// isEmpty unparcels the Bundle; empty pushes are dropped.
		if (!bundle.isEmpty()) {  // has effect of unparcelling Bundle
			PushMessage push = new PushMessage();
			if (push.loadFromBundle(getApplicationContext(), bundle)) {
				PushNotifier.showNotification(getApplicationContext(), push, new Random().nextInt(), bundle, "gcm");
			}
        }
	}

    /**
     * 디바이스 토큰이 refresh될 때 불리는 콜백 함수
     */
    public static class InstanceIDService extends InstanceIDListenerService {
        
    	@Override
    	public void onTokenRefresh() {
    		SSLog.d(TAG, "onTokentRefresh()");
    		
    		// gcm으로 refresh
    		ISSPushClient instance = SSPush.createSSPushClient(SSPush.getPushClientClassName(this));
    		if (instance != null && instance.getClass().equals(SSPush_GCM.class)) {
    			instance.registerPushService(this);
    		}
        }
    }
}
