/*
 * Posts the device's stored push token to the push server as a form, together with the method,
 * package name, app version, locale language and country, and time zone id. The call is queued on
 * a shared OkHttp client and returns at once. Only a successful HTTP response clears the "dirty"
 * preference, so a failed send leaves it set.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSOkHttpClient;
import kr.co.sysavan.sspatcher.SSServerUrl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 푸시 서버에 기기 토큰을 보낸다. 서버가 받아 주면 dirty 를 지운다.
 */
public class TokenSender
{
	static final String SERVER_URL = "https://push.gameservice.example/sspush/register_token";

	/**
	 * @param method   "fcm" / "gcm"
	 * @param tokenKey 토큰이 저장된 키 (PreferenceStore)
	 */
	public static void sendDeviceToken(final Context context, String method, String tokenKey)
	{
		String appVersion = "";
		try
		{
			// If the lookup fails, the version stays empty and the token is still sent; a null
			// versionName is also sent as empty below.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(SSPushHelper.TAG, "", e);
		}
		Locale locale = Locale.getDefault();
		FormBody body = new FormBody.Builder()
				.add("token", PreferenceStore.getString(context, tokenKey))
				.add("method", method)
				.add("appid", context.getPackageName())
				.add("appver", appVersion == null ? "" : appVersion)
				.add("lang", locale.getLanguage())
				.add("country", locale.getCountry())
				.add("tz", TimeZone.getDefault().getID())
				.build();
		Request request = new Request.Builder().url(SSServerUrl.resolve(SERVER_URL)).post(body).build();
		// The callbacks run on OkHttp's dispatcher threads, not on the caller's thread.
		SSOkHttpClient.getSharedHttpClient(10000, 10000).newCall(request).enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				Log.e(SSPushHelper.TAG, "sendDeviceToken failed", e);
			}

			@Override
			public void onResponse(Call call, Response response)
			{
				if (response.isSuccessful())
				{
					PreferenceStore.putBoolean(context, "dirty", false);
				}
				// The response is closed whether or not it succeeded, so its connection is
				// released.
				response.close();
			}
		});
	}
}
