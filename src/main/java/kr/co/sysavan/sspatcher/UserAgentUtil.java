/*
 * Returns the default User-Agent string of the device's WebView through
 * WebSettings.getDefaultUserAgent for the given context.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.webkit.WebSettings;

public class UserAgentUtil
{
    /** 기기 WebView 의 기본 User-Agent. */
    public static String getUserAgent(Context context)
    {
        return WebSettings.getDefaultUserAgent(context);
    }
}
