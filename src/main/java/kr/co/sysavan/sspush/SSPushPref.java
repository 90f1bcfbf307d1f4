/*
 * Thin wrapper that reads and writes push settings through PreferenceStore, with one static getter
 * and setter per value type. Only setPref compares before writing, so callers can tell a new
 * string from a repeat.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

/**
 * GCM 쪽 이름의 푸시 설정. 저장소는 PreferenceStore 하나다.
 */
public class SSPushPref {

	public static String getPref(Context c, String key) {
		return PreferenceStore.getString(c, key);
	}

	/** @return 값이 바뀌었으면 true */
	public static boolean setPref(Context c, String key, String value) {
		// The current value is read first and the store is skipped when TextUtils.equals finds it
		// unchanged; two nulls count as equal.
		if (TextUtils.equals(getPref(c, key), value)) {
			return false;
		}
		PreferenceStore.putString(c, key, value);
		return true;
	}

	public static boolean getPrefBool(Context c, String key, boolean defValue) {
		return PreferenceStore.getBoolean(c, key, defValue);
	}

	public static void setPrefBool(Context c, String key, boolean value) {
		PreferenceStore.putBoolean(c, key, value);
	}

	public static int getPrefInt(Context c, String key, int defValue) {
		return PreferenceStore.getInt(c, key, defValue);
	}

	public static void setPrefInt(Context c, String key, int value) {
		PreferenceStore.putInt(c, key, value);
	}
}
