/*
 * Static typed accessors over one private SharedPreferences file shared by the push code. Every
 * put uses commit, so the value is written when the call returns. Reads return the caller's
 * default, or "" for strings.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 푸시 설정 저장소 (토큰, dirty, 등록 횟수, 등록한 토픽).
 */
public class PreferenceStore
{
	private static final String PREF_NAME = "sspush";

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** 없으면 "" */
	public static String getString(Context context, String key)
	{
		// A missing string reads as "", not null, so callers compare against "".
		return prefs(context).getString(key, "");
	}

	public static void putString(Context context, String key, String value)
	{
		prefs(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue)
	{
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value)
	{
		prefs(context).edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue)
	{
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value)
	{
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
