/*
 * Checks that SSUnityGameUtils reports language and country in upper case and passes device fields
 * straight through from Build.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.os.Build;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SSUnityGameUtilsTest
{
    /**
     * Captured when the test object is built and restored afterwards, so later tests keep the
     * usual default locale.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void tearDown()
    {
        Locale.setDefault(saved);
    }

    @Test
    public void reportsDeviceAndUpperCasedLocale()
    {
        Locale.setDefault(new Locale("tr", "tr"));
        SSUnityGameUtils utils = SSUnityGameUtils.sharedInstance();

        // Both parts of the lowercase locale "tr"/"tr" come back as "TR".
        assertEquals("TR", utils.getLanguageCode());
        assertEquals("TR", utils.getCountryCode());
        assertEquals(Build.VERSION.RELEASE, utils.getOSVersion());
        assertEquals(Build.MODEL, utils.getDeviceModelName());
        assertEquals(Build.DEVICE, utils.getDeviceName());
    }
}
