package kr.co.sysavan.ssgamelib.unity;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.TestSupport;
import kr.co.sysavan.sscoupon.R;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sspatcher.SSUDID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSUnityGameCouponTest
{
    @Test
    public void couponPageRegistersChecksAndCloses() throws Exception
    {
        TestSupport.resetSharedAppContext();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Initializes the coupon store for app g1 with no external folder; g1 then appears as
        // app_id in the page URL.
        SSCouponManager.initialize(act, "g1", null);
        CookieSyncManager.createInstance(act); // a device WebView allows it itself
        final List<String> calls = new ArrayList<String>();
        SSUnityGameCoupon unity = SSUnityGameCoupon.sharedInstance();
        unity.setUnityListener("CouponObj");
        unity.setUnityCBHandler(new SSUnityCBHandler()
        {
            public void CallFunc(String listener, String func, String param)
            {
                calls.add(listener + ":" + func + ":" + param);
            }
        });
        SSGameCoupon.setActivity(act);
        // 540 is passed on as tz_offset, while lv and 3 become the condition JSON {"lv":"3"},
        // URL-encoded in the query.
        unity.showCouponPage("CouponObj", "540", "lv", "3");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        WebView wv = (WebView) dlg.findViewById(R.id.wv_main);
        ShadowWebView swv = shadowOf(wv);
        String url = swv.getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://coupon.gameservice.example/webview/v1/?"));
        for (String p : new String[] {"app_id=g1", "os=android", "device_id=" + SSUDID.getSSUDID(act),
                "condition=%7B%22lv%22%3A%223%22%7D", "tz_offset=540"})
            assertTrue(p, url.contains(p));

        WebViewClient client = swv.getWebViewClient();
        // A successful register stores the coupon and loads its decoded next_url, while a failed
        // one only reports false with its item id. Both callbacks arrive after idling, as
        // true|gold100 and false|gem5.
        client.shouldOverrideUrlLoading(wv, "sscoupon://?action=register&status=success&coupon_code=ab-12%20cd&item_id=gold100&next_url=https%3A%2F%2Fc.example%2Fok");
        client.shouldOverrideUrlLoading(wv, "sscoupon://?action=register&status=fail&coupon_code=zz9&item_id=gem5");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[CouponObj:onSSGameCouponRegister:true|gold100, CouponObj:onSSGameCouponRegister:false|gem5]", calls.toString());
        assertTrue(SSCouponManager.hasCoupon("AB12CD"));
        assertFalse(SSCouponManager.hasCoupon("zz9"));
        assertEquals("https://c.example/ok", swv.getLastLoadedUrl());

        // check_alreadyused loads yes_next_url when the code is stored and no_next_url otherwise;
        // AB-12CD matches the stored AB12CD.
        String check = "sscoupon://?action=check_alreadyused&yes_next_url=https://c.example/y&no_next_url=https://c.example/n&coupon_code=";
        client.shouldOverrideUrlLoading(wv, check + "AB-12CD");
        assertEquals("https://c.example/y", swv.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(wv, check + "zz9");
        assertEquals("https://c.example/n", swv.getLastLoadedUrl());

        // set turns the back button off and loads load_url, so the back key leaves the dialog
        // open.
        client.shouldOverrideUrlLoading(wv, "sscoupon://?action=set&enable_backbutton=false&load_url=https://c.example/s");
        dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dlg.isShowing());
        assertEquals("https://c.example/s", swv.getLastLoadedUrl());

        // close dismisses the dialog and adds a third callback, onSSGameCouponClose with an empty
        // param.
        client.shouldOverrideUrlLoading(wv, "sscoupon://?action=close");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dlg.isShowing());
        assertEquals("CouponObj:onSSGameCouponClose:", calls.get(2));
        assertEquals(3, calls.size());
    }
}
