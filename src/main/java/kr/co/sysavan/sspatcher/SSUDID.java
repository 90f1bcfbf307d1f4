/*
 * Returns a device id by checking a file on shared external storage, then private
 * SharedPreferences, and creates a random UUID only when neither has one. A new id is saved to the
 * preferences and, if storage is mounted, to the file. The method is synchronized, so concurrent
 * first calls cannot create two different ids.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

/**
 * 설치마다 한 번 만들어 보관하는 기기 id.
 * 공유 외부 저장소가 있으면 "sysavan/" 의 파일에도 두어, 다시 설치해도 같은 id 를 찾는다.
 */
public class SSUDID
{
    private static final String PREF_NAME = "sspatcher_ssudid";
    private static final String KEY_UDID = "ssudid";
    private static final String SHARED_FILE_PATH = "sysavan/.ssudid";

    public static synchronized String getSSUDID(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean shared = SSFileHelper.checkSharedExternalStorageAvailable();
        File file = SSFileHelper.getSharedExternalFile(SHARED_FILE_PATH);
        // The file takes priority over the preferences when both exist. A failed read gives null
        // and falls through to the preferences.
        String udid = shared && file.isFile() ? SSFileHelper.readTextFromFile(file) : null;
        if (udid == null)
        {
            udid = pref.getString(KEY_UDID, null);
        }
        // An id found in only one place is not copied to the other; only a newly generated id is
        // written to both.
        if (udid == null)
        {
            udid = UUID.randomUUID().toString();
            pref.edit().putString(KEY_UDID, udid).commit();
            if (shared)
            {
                SSFileHelper.writeTextToFile(file, udid);
            }
        }
        return udid;
    }
}
