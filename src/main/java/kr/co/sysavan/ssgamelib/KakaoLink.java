package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import kr.co.sysavan.sspatcher.SSLog;

/**
 * 카카오톡 앱링크. 넘겨받은 값을 kakaolink:// URI 에 실어 view 인텐트로 카카오톡을 연다.
 */
public class KakaoLink {
	private static final String TAG = "KakaoLink";

	private final Context mContext;
	private final String mBaseUri;

	KakaoLink(Context context, String baseUri) {
		mContext = context;
		mBaseUri = baseUri;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context, "kakaolink://sendurl");
	}

	/**
	 * 링크의 view 인텐트를 받을 앱이 설치되어 있으면 true.
	 */
	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mBaseUri));
		// MATCH_DEFAULT_ONLY counts only activities that can take an implicit view intent.
		return !mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
		// metainfo is sent as the JSON array text of the list of maps.
		open(activity, encoding, "url", url, "msg", message, "appid", appId, "appver", appVer,
				"appname", appName, "metainfo", new JSONArray(metaInfoArray).toString());
	}

	/**
	 * keyValues 를 encoding 으로 인코딩해 쿼리로 붙인 URI 로 view 인텐트를 시작함.
	 */
	void open(Activity activity, String encoding, String... keyValues) {
		// encoding goes first and itself is not URL-encoded.
		StringBuilder uri = new StringBuilder(mBaseUri).append("?encoding=").append(encoding);
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				// A null value is sent as an empty string.
				String value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
				uri.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(value, encoding));
			}
		} catch (UnsupportedEncodingException e) {
			SSLog.e(TAG, "unsupported encoding " + encoding, e);
			return;
		}
		// If no app handles the URI, startActivity throws ActivityNotFoundException;
		// isAvailableIntent can check beforehand.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
	}
}
