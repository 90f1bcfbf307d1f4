package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSGameKakaoLinkTest {
	private Activity act;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSharedAppContext();
		TestSupport.setStatic(SSGameKakaoLink.class, "mMetaInfoArray", new ArrayList<Object>());
		act = Robolectric.buildActivity(Activity.class).setup().get();
		SSGameKakaoLink.setActivity(act);
	}

	private void install(String scheme) {
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		ComponentName app = new ComponentName("com.kakao." + scheme, "Main");
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(app, filter);
	}

	private Uri started() {
		Intent i = shadowOf(act).getNextStartedActivity();
		return i == null ? null : i.getData();
	}

	private String executeUrl(Uri link, int i) throws Exception {
		return new JSONArray(link.getQueryParameter("metainfo")).getJSONObject(i).getString("executeurl");
	}

	@Test
	public void appLinkStoryLinkAndLaunchData() throws Exception {
		install("kakaolink");
		install("storylink");
		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionName = "1.2";
		assertTrue(SSGameKakaoLink.getIsInstalled());
		assertTrue(SSGameKakaoLink.getIsStoryInstalled());
		SSGameKakaoLink.addMetaData("android", "phone", "market://details?id=g", "game://open");
		SSGameKakaoLink.addMetaData("ios", "phone", "https://apps.example/g", "game://ios");

		SSGameKakaoLink.openAppLink("app1", "Come play", "invite", "u42");
		Uri link = started();
		assertEquals("kakaolink", link.getScheme());
		assertEquals("Come play", link.getQueryParameter("msg"));
		assertEquals("app1", link.getQueryParameter("appname"));
		assertEquals(act.getPackageName(), link.getQueryParameter("appid"));
		assertEquals("1.2", link.getQueryParameter("appver"));
		assertEquals("game://open?invite=u42", executeUrl(link, 0));
		assertEquals("game://ios?invite=u42", executeUrl(link, 1));

		SSGameKakaoLink.checkAppLaunchData("game://open?invite=u42");
		assertEquals("u42", SSGameKakaoLink.getAppLaunchData());
		SSGameKakaoLink.clearAppLaunchData();
		assertEquals("", SSGameKakaoLink.getAppLaunchData());

		// empty app key: the execute urls stay as added and no launch data is read
		SSGameKakaoLink.openAppLink("app1", "Come play", "", "u42");
		assertEquals("game://open", executeUrl(started(), 0));
		SSGameKakaoLink.checkAppLaunchData("game://open?invite=u42");
		assertEquals("", SSGameKakaoLink.getAppLaunchData());

		SSGameKakaoLink.setStoryUrlInfo("Title", "Desc", "https://img.example/a.png", "game");
		SSGameKakaoLink.openStoryLink("Post text", "My Game");
		Uri story = started();
		assertEquals("storylink", story.getScheme());
		assertEquals("Post text", story.getQueryParameter("post"));
		JSONObject info = new JSONObject(story.getQueryParameter("urlinfo"));
		assertEquals("Title", info.getString("title"));
		assertEquals("https://img.example/a.png", info.getJSONArray("imageurl").getString(0));
	}

	@Test
	public void noKakaoAppStartsNothing() {
		assertFalse(SSGameKakaoLink.getIsInstalled());
		assertFalse(SSGameKakaoLink.getIsStoryInstalled());
		SSGameKakaoLink.openAppLink("app1", "Come play", "invite", "u42");
		SSGameKakaoLink.openStoryLink("Post text", "My Game");
		SSGameKakaoLink.openAppLinkWithMsgBox("app1", "Come play", "invite", "u42", "Invite", "Send?", "OK", "Cancel");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(started());
	}

	private AlertDialog messageBox() {
		SSGameKakaoLink.openAppLinkWithMsgBox("app1", "Come play", "invite", "u42", "Invite", "Send to friends?", "OK", "Cancel");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invite", shadowOf(box).getTitle().toString());
		assertEquals("Send to friends?", shadowOf(box).getMessage().toString());
		return box;
	}

	@Test
	public void messageBoxOpensLinkOnlyFromOk() {
		install("kakaolink");
		AlertDialog box = messageBox();
		assertEquals("Cancel", box.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started());

		box = messageBox();
		assertEquals("OK", box.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Come play", started().getQueryParameter("msg"));
	}
}
