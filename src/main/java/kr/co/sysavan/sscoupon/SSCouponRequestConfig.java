/*
 * Holds the parameters of a coupon request as a string map and turns them into a URL query string.
 * Values come in through chained setters or in bulk from a Uri, a JSONObject or another map, and
 * every insertion passes through the overridden put, which trims the key and the value. The
 * constructor seeds the url entry. makeURLParameters works on a copy: it adds OS fields, fills the
 * app version, device id and app id when they are absent, and encodes everything except the url,
 * overview and overwriteuseragent entries. The two listener fields travel with the config to
 * receive results.
 */
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.sspatcher.SSUDID;

import org.json.JSONObject;

public class SSCouponRequestConfig extends HashMap<String, String> {
	public static final String APP_VER_KEY = "app_ver";
	public static final String OS_KEY = "os";
	public static final String OS_VALUE = "android";
	public static final String OS_VER_KEY = "os_ver";
	public static final String AUTO_KEY = "auto";
	public static final String APP_ID_KEY = "app_id";
	public static final String PARTNER_KEY = "partner";
	public static final String COUPON_CODE_KEY = "coupon_code";
	public static final String URL_KEY = "url";
	public static final String DEVICE_ID_KEY = "device_id";
	public static final String PLAYER_KEY = "player_key";
	public static final String SESSION_KEY = "session_key";
	public static final String USER_AGENT_KEY = "user_agent";

    public static final String USER_AGENT = "SSCoupon_aos";

    public static final String OVERVIEWMODE_KEY = "overview";
    public static final String OVERWRITEUSERAGENT_KEY = "overwriteuseragent";
	/**
	 * Computed once in the static block from the SDK level, so on API 23 it holds "23".
	 */
	private static final String OS_VER_VALUE;
	public static final int COUPON_PROTOCOL_VER = 1;
	static {
		OS_VER_VALUE = String.valueOf(Build.VERSION.SDK_INT);
	}
	public static final String DEFAULT_URL = "https://api.coupon-service.example/coupon/webview/v1/";

	/**
	 * 쿠폰등록 결과를 받을 리스너
	 */
	SSCouponRegisterResultListener mRegisterResultListener = null;

	/**
	 * 쿠폰사용정보 체크 결과를 받을 리스너
	 */
	SSCouponCheckAlreadyUsedResultListener mCheckAlreadyUsedResultListener = null;

	/**
	 * Throws IllegalStateException naming the key when the map has no entry for it, even if that
	 * entry's value would be null.
	 */
	private void assertContains(String key) {
		if (!this.containsKey(key))
			throw new IllegalStateException(key + " is not set");
	}

	/**
	 * A fresh config already carries a url entry, which later setUrl or bulk puts can overwrite.
	 */
	public SSCouponRequestConfig() {
		setUrl(DEFAULT_URL);
	}

	String makeURLParameters(Context ctx) {
		// Working on a copy keeps the OS fields and filled-in defaults out of this map, while
		// values the caller set for app_ver, device_id or app_id take precedence over the
		// defaults.
		HashMap<String, String> tmp = new HashMap<String, String>(this);
		// os and os_ver are always overwritten, even when the caller put its own values under
		// those keys.
		tmp.put(OS_KEY, OS_VALUE);
		tmp.put(OS_VER_KEY, OS_VER_VALUE);
		if (tmp.containsKey(APP_VER_KEY) == false) {
			try {
				PackageInfo info = ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), 0);
				tmp.put(APP_VER_KEY, info.versionName);
			} catch (Exception e) {
				Log.e("sscoupon", "", e);
			}
		}
		if (tmp.containsKey(DEVICE_ID_KEY) == false) {
			tmp.put(DEVICE_ID_KEY, SSUDID.getSSUDID(ctx));
		}
		if (tmp.containsKey(APP_ID_KEY) == false) {
			tmp.put(APP_ID_KEY,
					SSCouponManager.gAppID);
		}
		// HashMap iteration order is unspecified, so parameter order in the result can vary
		// between calls.
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<String, String> entry : tmp.entrySet()) {
			// The key comparison ignores case, so "URL" is excluded too; for example,
			// {coupon_code="A B", url=...} contributes "coupon_code=A+B", because URLEncoder turns
			// a space into '+'.
			if (!URL_KEY.equalsIgnoreCase(entry.getKey())
					&& !OVERVIEWMODE_KEY.equalsIgnoreCase(entry.getKey())
					&& !OVERWRITEUSERAGENT_KEY.equalsIgnoreCase(entry.getKey())) {
				try {
					ret.append("&").append(
							String.format("%s=%s",
									URLEncoder.encode(entry.getKey(), "utf-8"),
									URLEncoder.encode(entry.getValue(), "utf-8")));
				} catch (Exception e) {
					Log.e("sscoupon", "", e);
				}
			}
		}
		String tmpRet = ret.toString();
		// Every pair is prefixed with '&', so the first one is stripped; an empty selection yields
		// "".
		if (tmpRet.startsWith("&"))
			tmpRet = tmpRet.substring(1);
		return tmpRet;
	}

	public SSCouponRequestConfig setAutoRegister(boolean bool) {
		// The flag is stored as the literal text "true" or "false".
		put(AUTO_KEY, (bool ? "true" : "false"));
		return this;
	}

	public SSCouponRequestConfig setAppId(String appId) {
		put(APP_ID_KEY, appId);
		return this;
	}

	public SSCouponRequestConfig setPublisher(String pub) {
		put(PARTNER_KEY, pub);
		return this;
	}

	public SSCouponRequestConfig setCouponNumber(String cpnnum) {
		put(COUPON_CODE_KEY, cpnnum);
		return this;
	}

	public SSCouponRequestConfig setUrl(String url) {
		put(URL_KEY, url);

		return this;
	}

	public SSCouponRequestConfig setDeviceId(String deviceId) {
		put(DEVICE_ID_KEY, deviceId);
		return this;
	}

	public SSCouponRequestConfig setAppVer(String appver) {
		put(APP_VER_KEY, appver);
		return this;
	}

	public SSCouponRequestConfig setSessionKey(String sessionKey) {
		put(SESSION_KEY, sessionKey);
		return this;
	}

	public SSCouponRequestConfig setUserAgent(String userAgent) {
		put(USER_AGENT_KEY, userAgent);
		return this;
	}

	public SSCouponRequestConfig setPlayerKey(String playerKey) {
		put(PLAYER_KEY, playerKey);
		return this;
	}

	/**
	 * 쿠폰등록 결과를 받을 리스너를 설정한다.(있는경우에만)
	 */
	public SSCouponRequestConfig setRegisterResultListener(
			SSCouponRegisterResultListener registerResultListener) {
		mRegisterResultListener = registerResultListener;

		return this;
	}

	/**
	 * 쿠폰 사용 정보 조회 결과를 받을 리스너를 설정한다.(있는경우에만)
	 */
	public SSCouponRequestConfig setCheckAlreadyUsedResultListener(
			SSCouponCheckAlreadyUsedResultListener checkAlreadyUsedResultListener) {
		mCheckAlreadyUsedResultListener = checkAlreadyUsedResultListener;

		return this;
	}

	public String toJSONString() {
		// Every entry, including url and the excluded view keys, ends up in the JSON.
		JSONObject ret = new JSONObject(this);
		return ret.toString();
	}

	/**
	 * Fallback used below Honeycomb. It splits the encoded query on '&' and takes each name up to
	 * the first '=' inside its segment, or the whole segment when there is none. It then decodes
	 * the names and keeps each one once, in first-seen order, so "a=1&b&a=2" gives {a, b}. An
	 * opaque Uri yields an empty set.
	 */
	private static Set<String> getQueryParameterNames(Uri uri) {
		Set<String> ret = new LinkedHashSet<String>();
		if (!uri.isOpaque()) {
			String encodedQuery = uri.getEncodedQuery();
			if (encodedQuery != null) {
				int start = 0;
				Set<String> names = new LinkedHashSet<String>();
				do {
					int next = encodedQuery.indexOf('&', start);
					int end = (next == -1) ? encodedQuery.length() : next;

					int separator = encodedQuery.indexOf('=', start);
					// An '=' found past this segment's end belongs to a later parameter, so the
					// whole segment is the name.
					if (separator > end || separator == -1) {
						separator = end;
					}

					String encodedName = encodedQuery.substring(start,
							separator);
					try {
						names.add(URLDecoder.decode(encodedName, "utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Next parameter.
					start = end + 1;
				} while (start < encodedQuery.length());
				ret.addAll(names);
			}
		}
		return ret;
	}

	public void put(Uri uri) {
		if (uri == null) {
			return;
		}
		Set<String> params = null;
		// The platform method exists from API 11, the Honeycomb level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			params = uri.getQueryParameterNames();
		} else {
			params = getQueryParameterNames(uri);
		}
		for (String key : params) {
			// A repeated key yields its first value, and keys with no value are skipped.
			String val = uri.getQueryParameter(key);
			if (val != null) {
				put(key, val);
			}
		}
	}

	public void put(JSONObject obj) {
		Iterator<String> iter = obj.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			// JSON null values are skipped, and non-string values are stringified by optString, so
			// 5 becomes "5".
			String val = obj.isNull(key) ? null : obj.optString(key, null);
			if (val != null) {
				put(key, val);
			}
		}
	}

	@Override
	public String put(String key, String value) {
		// Trimming makes " app_id " and "app_id" the same entry; a null value is stored as null,
		// and a null key throws NullPointerException.
		return super.put(key.trim(), value != null ? value.trim() : value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> map) {
		for (Map.Entry<? extends String, ? extends String> entry : map
				.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
}
