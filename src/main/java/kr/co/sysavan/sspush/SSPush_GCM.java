/*
 * Registers the device with Google Cloud Messaging and reports the token to the push server.
 * Initialization records this class as the active push client and stores the sender id. It then
 * registers or unregisters, depending on the stored push-notification setting, but only when Play
 * Services is available. Both directions run on SSPush.sPushThreadExecutor, get or delete an
 * InstanceID token, save it under "device_token", set "dirty" and call registerToSSPushServer.
 * That method sends the token only while dirty is set.
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.File;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSLog;

public class SSPush_GCM extends Activity implements ISSPushClient {
	private static final String TAG = SSPush.TAG + "_Google";

	private static final String SSPUSH_METHOD_NAME = "gcm";
    public static final String DEFAULT_SENDER_ID_SYSAVAN_GCM = "YOUR_GCM_SENDER_ID";

	
	@Override
	public void initialize_sspush(Context c, SSPushConfig conf) {

		Context appCtx = c.getApplicationContext();

		// The literal default marker in the config is replaced by this class's sender id constant.
		if ("__default__sender__id__".equals(conf.gcmSenderID)) {
			conf.gcmSenderID = DEFAULT_SENDER_ID_SYSAVAN_GCM;
		}
		// The stored class name lets onTokenRefresh recreate the client and re-register only when
		// this GCM client is the active one.
		SSPush.setPushClientClassName(appCtx, SSPush_GCM.class.getName());
		// The background tasks read the sender id from preferences rather than from conf, so it
		// must be saved before registering.
		SSPushPref.setPref(appCtx, "sender_id", conf.gcmSenderID);
		if (checkPlayServices(appCtx)) {
			if (SSPush.getPushNoti(appCtx)) {
				registerPushService(appCtx);
			} else {
				unregisterPushService(appCtx);
			}
		} else {
			SSLog.e(TAG, "Google Play Service not available");
		}
	}

	
	public void registerPushService(Context c) {
		if (checkPlayServices(c)) {
			registerInBackground(c);
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}
	
	public void unregisterPushService(Context c) {
		if (checkPlayServices(c)) {
			unregisterInBackground(c);
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
		
	}

	
	/**
	 * Always false below Gingerbread; otherwise true only when availability is
	 * ConnectionResult.SUCCESS.
	 */
	private static boolean checkPlayServices(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance(); 
			int result = googleAPI.isGooglePlayServicesAvailable(context); 
			if (result != ConnectionResult.SUCCESS) {
				return false;
			}
		
			return true;
		}
		return false;
	}

	
	private void registerInBackground(final Context context) {
		new SSAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The class lock serializes registrations across instances, so one token
					// fetch, save and post cannot interleave with another.
					synchronized (SSPush_GCM.class) {
						InstanceID instanceID = InstanceID.getInstance(context.getApplicationContext());
						if (instanceID != null) {
							String regid = instanceID.getToken(SSPushPref.getPref(context, "sender_id"), "GCM", null);
							SSLog.d(TAG, "Device registered, registration ID=" + regid);
							// The dirty flag is raised only when setPref reports true.
							if (SSPushPref.setPref(context, "device_token", regid)) {
								SSPushPref.setPrefBool(context, "dirty", true);
							}
							registerToSSPushServer(context);
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "", ex);
				}

				return null;
			}
		}.execute(SSPush.sPushThreadExecutor);
	}


    private void unregisterInBackground(final Context context) {
		new SSAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					InstanceID instanceID = InstanceID.getInstance(context.getApplicationContext());
					if (instanceID != null) {
						instanceID.deleteToken(SSPushPref.getPref(context, "sender_id"), "GCM");
						Log.d(TAG, "Device unregistered");
						// Storing an empty token and forcing dirty makes the following post tell
						// the server the device is unregistered.
						SSPushPref.setPref(context, "device_token", "");
						SSPushPref.setPrefBool(context, "dirty", true);
						registerToSSPushServer(context);
					}
				} catch (Exception ex) {
					Log.e(TAG, "", ex);
				}
				
				return null;
			}

		}.execute(SSPush.sPushThreadExecutor);
	}

	
	
	public void registerToSSPushServer(Context context) {
		
		// The default of -1 makes the first call store 0, and since 0 % 5 == 0, calls 0, 5, 10 and
		// so on force a post even when the token is unchanged.
		int registerCnt = SSPushPref.getPrefInt(context, "register_cnt", -1);
		registerCnt += 1;
		SSPushPref.setPrefInt(context, "register_cnt", registerCnt);
		
		if (registerCnt % 5 == 0) {
			SSPushPref.setPrefBool(context, "dirty", true);
		}
		
		// Debug builds also write the token to a file on external storage. That needs
		// WRITE_EXTERNAL_STORAGE granted at runtime from M on, while below M it counts as granted.
		// Any failure is only logged.
		if (SSLog.DEBUG) {
			boolean isPermissionGranted = false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				isPermissionGranted = true;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int write = context 
						.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE); 
				if (write == PackageManager.PERMISSION_GRANTED) { 
					isPermissionGranted = true;
				}
			}
			
			try {
				if (isPermissionGranted == false) {
					throw new Exception("Permission is not granted.");
				}
				File outFile = new File("/mnt/sdcard/devicetoken_gcm.test");
				String deviceToken = SSPushPref.getPref(context, "device_token");
				boolean ok = SSFileHelper.writeTextToFile(outFile, deviceToken);
				if (ok == false) {
					throw new Exception("FileWrite failed");
				}
				SSLog.i(TAG, "DeviceToken save succ");
			} catch (Exception e) {
				SSLog.e(TAG, "DeviceToken save fail", e);
			}
		}
		
		// Without the dirty flag nothing is sent, so an unchanged token is not posted again except
		// on the periodic fifth call.
		boolean needToPost = SSPushPref.getPrefBool(context, "dirty", false);
		if (needToPost) {
			TokenSender.sendDeviceToken(context, SSPUSH_METHOD_NAME, "device_token");
		}
	}

}
