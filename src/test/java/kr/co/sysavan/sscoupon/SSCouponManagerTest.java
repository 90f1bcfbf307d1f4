package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.File;

import kr.co.sysavan.TestSupport;
import kr.co.sysavan.sspatcher.SSFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests for the coupon store and the coupon activity. newProcess imitates a fresh
 * start by resetting SSCouponManager's static sync state and calling initialize again, optionally
 * with an external folder name. With it, the first test follows coupons across restarts, into the
 * shared external folder and back after a re-install. The second test checks the activity started
 * for a coupon page and reading a coupon config back from a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SSCouponManagerTest
{
	/**
	 * The three statics are set as a new process would find them, so initialize runs its coupon
	 * sync again.
	 */
	private static void newProcess(String folder) throws Exception {
		TestSupport.setStatic(SSCouponManager.class, "gNeedSyncCoupon", true);
		TestSupport.setStatic(SSCouponManager.class, "gExternalCouponFolderPath", null);
		TestSupport.setStatic(SSCouponManager.class, "gNeedSyncCouponWhenExternalStorageAvailable", false);
		SSCouponManager.initialize(RuntimeEnvironment.getApplication(), "g1", folder);
	}

	/** A re-install keeps none of the app's preferences. */
	private static void clearAllPreferences() {
		Context app = RuntimeEnvironment.getApplication();
		// Clears every preferences file found under shared_prefs, so nothing the library stored
		// there survives.
		for (String f : new File(app.getDataDir(), "shared_prefs").list())
			app.getSharedPreferences(f.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
	}

	@Test
	public void storeKeepsCouponsEncryptedAcrossProcessesAndFolder() throws Exception {
		TestSupport.resetSharedAppContext();
		// Marks external storage as mounted, so the sysavan/.sscoupon/game1 folder can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("sscoupondb", Context.MODE_PRIVATE);
		File dir = SSFileHelper.getSharedExternalFile("sysavan/.sscoupon/game1");
		newProcess(null);
		SSCouponManager.addCoupon(new SSCouponManager.SSCoupon("ab-12 cd", "gold100", 5));
		// Lookups ignore case, dashes and spaces, so "ab-12 cd" and "A b12-cD" both map to AB12CD,
		// while AB12C is a different code.
		assertEquals("gold100", SSCouponManager.getCoupon("A b12-cD").itemID);
		assertFalse(SSCouponManager.hasCoupon("AB12C"));
		// The preference stored under sscpn1_AB12CD must not hold the item id in clear text.
		assertFalse(pref.getString("sscpn1_AB12CD", "").contains("gold100"));

		// a local-only coupon is copied into the folder once one is given
		newProcess("game1");
		// Initializing with game1 copies the existing local coupon into the folder, as a file
		// named by the same key.
		assertTrue(new File(dir, "sscpn1_AB12CD").isFile());
		assertEquals(1, SSCouponManager.getCoupons().size());

		// re-install: all preferences gone (the device id too), the folder brings it back; a file under another key is skipped
		SSFileHelper.writeTextToFile(new File(dir, "sscpn1_ZZ"),
				SimpleCrypto.encrypt("other-seed", "{\"coupon_code\":\"ZZ\",\"item_id\":\"x\",\"addedtime\":1}"));
		clearAllPreferences();
		newProcess("game1");
		// After preferences are wiped, initializing with the folder restores ab12cd but skips ZZ;
		// without the folder, nothing comes back.
		assertTrue(SSCouponManager.hasCoupon("ab12cd"));
		assertFalse(SSCouponManager.hasCoupon("ZZ"));
		clearAllPreferences();
		newProcess(null);
		assertFalse(SSCouponManager.hasCoupon("ab12cd"));
	}

	@Test
	public void activityLoadsConfigAndFinishesOnClose() throws Exception {
		TestSupport.resetSharedAppContext();
		newProcess(null);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts the coupon activity for result with request code 7; the started intent is then
		// used to build the real SSCouponActivity.
		SSCouponManager.startSSCouponActivity(act, 7, new SSCouponRequestConfig().setUrl("https://c.example/p").setAppId("g2"));
		Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
		CookieSyncManager.createInstance(act);
		Activity page = Robolectric.buildActivity(SSCouponActivity.class, started).setup().get();
		WebView wv = (WebView) page.findViewById(R.id.wv_main);
		ShadowWebView swv = shadowOf(wv);
		// The loaded URL is the config url, with app_id=g2 in its query.
		assertTrue(swv.getLastLoadedUrl().startsWith("https://c.example/p?"));
		assertTrue(swv.getLastLoadedUrl().contains("app_id=g2"));
		String first = swv.getLastLoadedUrl();
		// Two history entries fake a followed link, so goBack lands on the first URL; the close
		// command then finishes the activity.
		swv.pushEntryToHistory(first);
		swv.pushEntryToHistory("https://c.example/q"); // a link on the page
		((SSCouponActivity) page).webView.goBack();
		assertEquals(first, wv.getUrl());
		swv.getWebViewClient().shouldOverrideUrlLoading(wv, "sscoupon://?action=close");
		assertTrue(page.isFinishing());

		// A VIEW intent with act=coupon yields a config with its app_id and a default https url;
		// another act, or no data, yields null.
		SSCouponRequestConfig cfg = SSCouponManager.getCouponRequestConfigFromIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?act=coupon&app_id=g3")));
		assertEquals("g3", cfg.get("app_id"));
		assertTrue(cfg.get("url").startsWith("https://"));
		assertNull(SSCouponManager.getCouponRequestConfigFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?act=board"))));
		assertNull(SSCouponManager.getCouponRequestConfigFromIntent(new Intent()));
	}
}
