package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests for KakaoLink sharing. install fakes an app by registering an activity with a
 * VIEW filter for a URL scheme, so SSGameKakaoLink can find a handler, and started reads the Uri
 * of the next activity launched. The tests check the link's query parameters, the per-platform
 * execute URLs in metainfo, and the launch data parsed back from an execute URL. They also check
 * that nothing starts when no app handles the scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class SSGameKakaoLinkTest {
	private Activity act;

	@Before
	public void setUp() throws Exception {
		// Rebinds the library's shared context before each activity is built.
		TestSupport.resetSharedAppContext();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		SSGameKakaoLink.setActivity(act);
	}

	/**
	 * Each fake app gets package kakao.<scheme> with a Main activity; for example,
	 * install("storylink") makes storylink: URIs resolvable.
	 */
	private void install(String scheme) {
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		ComponentName app = new ComponentName("kakao." + scheme, "Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addActivityIfNotPresent(app);
		pm.addIntentFilterForActivity(app, filter);
	}

	/**
	 * Each call consumes one started intent; it returns null when nothing was started, so tests
	 * can assert that no launch happened.
	 */
	private Uri started() {
		Intent i = shadowOf(act).getNextStartedActivity();
		return i == null ? null : i.getData();
	}

	/**
	 * metainfo is a JSON array with one object per added platform, in the order they were added;
	 * here index 0 is the android entry.
	 */
	private String executeUrl(Uri link, int i) throws Exception {
		return new JSONArray(link.getQueryParameter("metainfo")).getJSONObject(i).getString("executeurl");
	}

	@Test
	public void appLinkStoryLinkAndLaunchData() throws Exception {
		install("kakaolink");
		install("storylink");
		// Sets the package versionName so the link's appver can be checked as 1.2.
		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionName = "1.2";
		assertTrue(SSGameKakaoLink.getIsInstalled());
		assertTrue(SSGameKakaoLink.getIsStoryInstalled());
		SSGameKakaoLink.addMetaData("android", "phone", "market://g", "game://open");
		SSGameKakaoLink.addMetaData("ios", "phone", "https://g", "game://ios");

		SSGameKakaoLink.openAppLink("app1", "Come play", "invite", "u42");
		Uri link = started();
		assertEquals("kakaolink", link.getScheme());
		assertEquals("Come play", link.getQueryParameter("msg"));
		assertEquals("app1", link.getQueryParameter("appname"));
		assertEquals(act.getPackageName(), link.getQueryParameter("appid"));
		assertEquals("1.2", link.getQueryParameter("appver"));
		assertEquals("game://open?invite=u42", executeUrl(link, 0));
		assertEquals("game://ios?invite=u42", executeUrl(link, 1));

		// Parsing that execute URL back yields u42, and clearAppLaunchData resets it to empty.
		SSGameKakaoLink.checkAppLaunchData("game://open?invite=u42");
		assertEquals("u42", SSGameKakaoLink.getAppLaunchData());
		SSGameKakaoLink.clearAppLaunchData();
		assertEquals("", SSGameKakaoLink.getAppLaunchData());

		SSGameKakaoLink.openAppLink("app1", "Come play", "", "u42");
		assertEquals("game://open", executeUrl(started(), 0));
		SSGameKakaoLink.checkAppLaunchData("game://open?invite=u42");
		assertEquals("", SSGameKakaoLink.getAppLaunchData());

		// A story post carries the text in post, and the image URL set by setStoryUrlInfo inside
		// the imageurl array of the urlinfo JSON.
		SSGameKakaoLink.setStoryUrlInfo("Title", "Desc", "https://img/a.png", "game");
		SSGameKakaoLink.openStoryLink("Post text", "My Game");
		Uri story = started();
		assertEquals("Post text", story.getQueryParameter("post"));
		assertEquals("https://img/a.png", new JSONObject(story.getQueryParameter("urlinfo")).getJSONArray("imageurl").getString(0));
	}

	/**
	 * Opens the confirm box, idles the looper and returns the latest alert dialog, or null if none
	 * was shown.
	 */
	private AlertDialog messageBox() {
		SSGameKakaoLink.openAppLinkWithMsgBox("app1", "Come play", "invite", "u42", "Invite", "Send?", "OK", "No");
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void noAppStartsNothingAndMessageBoxOpensLinkOnlyFromOk() {
		// With no app installed, both checks are false, and neither link nor message box starts
		// anything.
		assertFalse(SSGameKakaoLink.getIsInstalled());
		assertFalse(SSGameKakaoLink.getIsStoryInstalled());
		SSGameKakaoLink.openAppLink("app1", "Come play", "invite", "u42");
		SSGameKakaoLink.openStoryLink("Post text", "My Game");
		assertNull(messageBox());
		assertNull(started());

		// With kakaolink installed, the box shows the given title, message and labels; No starts
		// nothing, while OK opens the link with the message.
		install("kakaolink");
		AlertDialog box = messageBox();
		assertEquals("Invite", shadowOf(box).getTitle().toString());
		assertEquals("Send?", shadowOf(box).getMessage().toString());
		assertEquals("No", box.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(started());
		box = messageBox();
		assertEquals("OK", box.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Come play", started().getQueryParameter("msg"));
	}
}
