package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 설치마다 한 번 만들어 보관하는 기기 id.
 */
public class SSUDID
{
    private static final String PREF_NAME = "sspatcher_ssudid";
    private static final String KEY_UDID = "ssudid";

    public static synchronized String getSSUDID(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String udid = pref.getString(KEY_UDID, null);
        if (udid == null)
        {
            udid = UUID.randomUUID().toString();
            pref.edit().putString(KEY_UDID, udid).commit();
        }
        return udid;
    }
}
