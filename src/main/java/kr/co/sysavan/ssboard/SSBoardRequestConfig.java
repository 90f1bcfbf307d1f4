/*
 * Collects the parameters of a board request as trimmed string pairs in a HashMap, filled by the
 * chained setters or in bulk from a URI query or a JSON object. makeURLParameters copies the map,
 * adds the OS, the OS version and, if absent, the app version. It drops the url, overview,
 * overwriteuseragent and both uid keys and URL-encodes the rest into the query that makeURL and
 * buildUrl append. The writing flag and the result listener live outside the map, so toJSONString
 * carries neither.
 */
package kr.co.sysavan.ssboard;

import android.content.Context;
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

import org.json.JSONObject;

public class SSBoardRequestConfig extends HashMap<String, String> {
	public static final int			BOARD_PROTOCOL_VER	 = 1;
	
	public static final String		DEFAULT_URL	 = "https://board.service.example/";

	public static final String		USER_AGENT	 	= "SSBoard_aos";
	public static final String		OS_KEY		 	= "os";
	public static final String		OS_VALUE		= "android";
	public static final String		OS_VER_KEY		= "os_ver";
	public static final String		URL_KEY			= "url";
	public static final String		OVERVIEWMODE_KEY			= "overview";
	public static final String		OVERWRITEUSERAGENT_KEY	= "overwriteuseragent";
	public static final String		PLAYER_KEY		= "player_key";
	public static final String		APP_VER_KEY		= "app_ver";
	public static final String		APP_ID_KEY		= "app_id";
	public static final String		BOARDSET_UID_KEY	= "boardset_uid";
	public static final String		BOARD_UID_KEY	= "board_uid";
	public static final String		BOARD_TITLE_KEY	= "board_title";
	public static final String		BOARD_IMAGE_URL_KEY	= "board_image_url";
	public static final String		USER_NAME_KEY	= "name";
	public static final String		USER_PROFILE_IMAGE_URL_KEY	= "image_url";
	public static final String		USER_TITLE_KEY	= "title";
	public static final String		SESSION_KEY_KEY	= "session_key";
	public static final String		USER_AGENT_KEY	= "user_agent";
	public static final String		BOARD_ID_KEY	= "board_id";
	public static final String		HIDE_HEADER_KEY	= "hide_header";
	public static final String		CATEGORY_KEY	= "category";
	public static final String		SORT_KEY		= "sort";
	public static final String		KEYWORD_KEY		= "keyword";
	public static final String		FILTER_KEY		= "filter";
	/**
	 * API level of the running device as a decimal string, added as os_ver to every query.
	 */
	private static final String		OS_VER_VALUE	= String.valueOf(android.os.Build.VERSION.SDK_INT);
	private boolean			mForWriting		= false;
	
	/**
	 * Called by SSBoardDialog.onDismiss when the board dialog closes; set through
	 * setRegisterResultListener.
	 */
	SSBoardResultListener			mResultListener = null;
	
	public boolean isForWriting() {
		return mForWriting;
	}

	/**
	 * Every config starts with DEFAULT_URL under the url key, so makeURL and buildUrl have a base
	 * unless setUrl replaces it.
	 */
	public SSBoardRequestConfig() {
		setUrl(DEFAULT_URL);
	}
	
	private void assertContains(String key) {
		if (!containsKey(key)) {
			throw new IllegalStateException(key + " is not set");
		}
	}
	
	String makeURL(Context context) {
		String url = String.format("%s/%s/%s%s?%s", get(URL_KEY), get(BOARDSET_UID_KEY), get(BOARD_UID_KEY), isForWriting() ? "/write" : "", makeURLParameters(context));
		return url;
	}
	
	// the base URL with the request's values as its query (what SSBoardWebView.setup loads)
	String buildUrl(Context context) {
		return String.format("%s?%s", get(URL_KEY), makeURLParameters(context));
	}
	
	String makeURLParameters(Context context) {
		// Works on a copy, so the os, os_ver and app_ver entries added here never stay in this
		// config.
		HashMap<String,String> tmp = new HashMap<String, String>(this);
		tmp.put(OS_KEY, OS_VALUE);
		tmp.put(OS_VER_KEY, OS_VER_VALUE);
		// A caller-set app_ver wins; otherwise the package's versionName is used, and if that
		// lookup throws, the parameter is just left out.
		if (!tmp.containsKey(APP_VER_KEY)) {
			try {
				tmp.put(APP_VER_KEY, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (Exception e) {
				Log.e("ssboard", "", e);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		for (Entry<String, String> e : tmp.entrySet()) {
			// Skipped, ignoring case: url and the two uids are used as the path by makeURL, and
			// overview and overwriteuseragent are never sent here.
			if (URL_KEY.equalsIgnoreCase(e.getKey()) ||
					OVERVIEWMODE_KEY.equalsIgnoreCase(e.getKey()) ||
					BOARDSET_UID_KEY.equalsIgnoreCase(e.getKey()) ||
					BOARD_UID_KEY.equalsIgnoreCase(e.getKey()) ||
					OVERWRITEUSERAGENT_KEY.equalsIgnoreCase(e.getKey())) {
			} else {
				try {
					// Each pair is UTF-8 form-encoded, so a space becomes "+" and "&" becomes
					// "%26". A null value makes URLEncoder throw, so that pair is logged and
					// dropped. Pair order follows HashMap iteration and is not fixed.
					sb.append("&").append(String.format("%s=%s", URLEncoder.encode(e.getKey(), "utf-8"), URLEncoder.encode(e.getValue(), "utf-8")));
				} catch (Exception ee) {
					Log.e("ssboard", "", ee);
				}
			}
		}
		
		String ret = sb.toString();
		// Every pair was prefixed with "&", so only the first one is stripped.
		if (ret.startsWith("&")) {
			ret = ret.substring(1);
		}
		return ret;
	}

	public SSBoardRequestConfig setForWriting() {
		this.mForWriting = true;
		return this;
	}
	
	public SSBoardRequestConfig setAppId(String appId) {
		put(APP_ID_KEY, appId);
		return this;
	}
	
	public SSBoardRequestConfig setBoardsetUid(String boardset_uid) {
		put(BOARDSET_UID_KEY, boardset_uid);
		return this;
	}
	
	public SSBoardRequestConfig setBoardUid(String board_uid) {
		put(BOARD_UID_KEY, board_uid);
		return this;
	}
	
	public SSBoardRequestConfig setBoardTitle(String board_title) {
		put(BOARD_TITLE_KEY, board_title);
		return this;
	}
	
	public SSBoardRequestConfig setBoardImageUrl(String board_image_url) {
		put(BOARD_IMAGE_URL_KEY, board_image_url);
		return this;
	}
	
	public SSBoardRequestConfig setUserName(String user_name) {
		put(USER_NAME_KEY, user_name);
		return this;
	}
	
	public SSBoardRequestConfig setUserTitle(String user_title) {
		put(USER_TITLE_KEY, user_title);
		return this;
	}
	
	public SSBoardRequestConfig setUserProfileImageUrl(String image_url) {
		put(USER_PROFILE_IMAGE_URL_KEY, image_url);
		return this;
	}
	
	public SSBoardRequestConfig setUrl(String url) {
		put(URL_KEY, url);
		return this;
	}
	
	public SSBoardRequestConfig setAppVer(String appver) {
		put(APP_VER_KEY, appver);
		return this;
	}

	public SSBoardRequestConfig setPlayerKey(String playerKey) {
		put(PLAYER_KEY, playerKey);
		return this;
	}
	
	public SSBoardRequestConfig setSessionKey(String sessionKey) {
		put(SESSION_KEY_KEY, sessionKey);
		return this;
	}
	
	public SSBoardRequestConfig setUserAgent(String userAgent) {
		put(USER_AGENT_KEY, userAgent);
		return this;
	}
	
	public SSBoardRequestConfig setBoardId(String boardId) {
		put(BOARD_ID_KEY, boardId);
		return this;
	}
	
	/**
	 * Only ever stores the string "true".
	 */
	public SSBoardRequestConfig setHideHeader() {
		put(HIDE_HEADER_KEY, "true");
		return this;
	}
	
	public SSBoardRequestConfig setCategory(String category) {
		put(CATEGORY_KEY, category);
		return this;
	}
	
	public SSBoardRequestConfig setSort(String sort) {
		put(SORT_KEY, sort);
		return this;
	}
	
	public SSBoardRequestConfig setKeyword(String keyword) {
		put(KEYWORD_KEY, keyword);
		return this;
	}
	
	public SSBoardRequestConfig setFilter(String filter) {
		put(FILTER_KEY, filter);
		return this;
	}
	
	public SSBoardRequestConfig setRegisterResultListener(SSBoardResultListener resultListener) {
		mResultListener = resultListener;
		return this;
	}
	
	public String toJSONString() {
		// Serializes only the map entries; mForWriting and mResultListener are not map entries, so
		// they are not included.
		JSONObject ret = new JSONObject(this);
		return ret.toString();
	}

	//
	// ugliness for sdk < 11
	//
	private static Set<String> getQueryParameterNames(Uri uri) {
		LinkedHashSet<String> ret = new LinkedHashSet<String>();
		if (uri.isOpaque()) {
			return ret;
		}
		String query = uri.getEncodedQuery();
		if (query != null) {
			Set<String> names = new LinkedHashSet<String>();
			int start = 0;
			do {
				int next = query.indexOf('&', start);
				int end = (next == -1) ? query.length() : next;
	
				int separator = query.indexOf('=', start);
				// An "=" past end belongs to a later parameter, or there is none, so the whole
				// piece is the name, as for "b" above.
				if (separator > end || separator == -1) {
					separator = end;
				}
	
				String name = query.substring(start, separator);
				try {
					names.add(java.net.URLDecoder.decode(name, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	
				// Move start to the next parameter.
				start = end + 1;
			} while (start < query.length());
			ret.addAll(names);
		}
		return ret;
	}
	
	public void put(Uri uri) {
		if (uri != null) {
			Set<String> keys = null;
			// Honeycomb is API 11, the first level with Uri.getQueryParameterNames.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				keys = uri.getQueryParameterNames();
			} else {
				keys = getQueryParameterNames(uri);
			}
			
			for (String key : keys) {
				// For a repeated name, getQueryParameter yields the first value, and put
				// overwrites anything already set under that key.
				String val = uri.getQueryParameter(key);
				if (val != null) {
					put(key, val);
				}
			}
		}
	}
	
	public void put(JSONObject obj) {
		Iterator<String> iter = obj.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			// JSON nulls are skipped; numbers, booleans and nested values are stored in their
			// string form via optString.
			String val = obj.isNull(key) ? null : obj.optString(key, null);
			if (val != null) {
				put(key, val);
			}
		}
	}
	
	@Override
	public String put(String key, String value) {
		// Keys and values are stored trimmed, so " sort " and "sort" are one key. A null key
		// throws NullPointerException on trim, while a null value is kept.
		return super.put(key.trim(), value != null ? value.trim() : value);
	}
	
	@Override
	public void putAll(Map<? extends String, ? extends String> map) {
		// Routed through put one entry at a time, so bulk copies are trimmed too.
		for (Entry<? extends String, ? extends String> e : map.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}
}
