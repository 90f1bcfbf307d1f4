/*
 * Gives Unity device and locale information through a lazily created shared instance. Each getter
 * reads Build or the default Locale at call time and returns the value as a string.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.os.Build;

import java.util.Locale;

public class SSUnityGameUtils
{
    private static SSUnityGameUtils mInst = null;
    public static SSUnityGameUtils sharedInstance()
    {
        if (mInst == null) {
            mInst = new SSUnityGameUtils();
        }

        return mInst;
    }

    public String getOSVersion()
    {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public String getCountryCode()
    {
        // Upper-casing uses Locale.US so the result does not depend on the default locale's case
        // rules; the result is empty when the default locale has no country.
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public String getLanguageCode()
    {
        return Locale.getDefault().getLanguage().toUpperCase(Locale.US);
    }

    public String getDeviceName()
    {
        return Build.DEVICE;
    }

    public String getDeviceModelName()
    {
        return Build.MODEL;
    }
}
