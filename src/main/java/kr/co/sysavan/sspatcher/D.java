package kr.co.sysavan.sspatcher;

/**
 * 짧은 이름의 로그 (web view, push 에서 사용).
 */
public class D
{
    public static void debug(String tag, String msg)
    {
        // Each method forwards to SSLog at the same level with no filtering.
        SSLog.d(tag, msg);
    }

    public static void info(String tag, String msg)
    {
        SSLog.i(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        SSLog.e(tag, msg);
    }
}
