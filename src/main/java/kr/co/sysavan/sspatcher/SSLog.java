/*
 * Forwards library log calls to android.util.Log with the same tag and message; the three-argument
 * e also passes the throwable, so its stack trace is logged.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * 라이브러리 공용 로그. Android 로그로 남긴다.
 */
public class SSLog
{
    public static boolean DEBUG = false;

    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        Log.e(tag, msg, tr);
    }
}
