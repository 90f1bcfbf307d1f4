/*
 * Reads and writes string values in the private SharedPreferences file "ssgameproperty" of the
 * shared app context; setString uses commit, so the value is written before it returns.
 */
package kr.co.sysavan;

import android.content.Context;

import kr.co.sysavan.sspatcher.SSSharedAppContext;

/**
 * 게임 속성 값. SSSharedAppContext 의 SharedPreferences 에 보관한다.
 */
public class SSGameProperty {
	private static final String PREF_NAME = "ssgameproperty";

	public static String getString(String key, String defaultValue) {
		return SSSharedAppContext.sharedInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setString(String key, String value) {
		SSSharedAppContext.sharedInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
