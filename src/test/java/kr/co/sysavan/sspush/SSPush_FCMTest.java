/*
 * Robolectric tests that drive the FCM push helper and service against a local game-server stub.
 * They check three results: the topic list saved in preferences, the bodies posted to the server,
 * and the notifications shown. setUpDevice changes the JVM-wide locale, time zone and a system
 * property, and tearDown restores them and clears the static Task.failure. register() starts push
 * and then waits for the dirty preference to clear, so assertions read settled state.
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import gameserver.GameServerStub;
import kr.co.sysavan.TestSupport;
import kr.co.sysavan.sspatcher.PurchaseStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSPush_FCMTest
{
	/**
	 * Topic carrying the app's package; in these tests it appears only after setUserAgreed(true).
	 */
	static final String PKG = "ss_appid_" + RuntimeEnvironment.getApplication().getPackageName();
	private final Locale savedLocale = Locale.getDefault();
	private final TimeZone savedTz = TimeZone.getDefault();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final GameServerStub server = new GameServerStub(null);

	/** Play services present, push server on the stand-in, Korean in Seoul. */
	static void setUpDevice(Context ctx, GameServerStub server) throws Exception
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing this package makes GoogleApiAvailability report SUCCESS, so the push code
		// treats Play services as present.
		shadowOf(ctx.getPackageManager()).installPackage(gms);
		server.start();
		System.setProperty("ssgamelib.server", server.baseUrl());
		Locale.setDefault(Locale.KOREA);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
	}

	@Before
	public void setUp() throws Exception
	{
		setUpDevice(ctx, server);
	}

	@After
	public void tearDown()
	{
		// Static, so it must be reset or every task in later tests would fail.
		Task.failure = null;
		System.clearProperty("ssgamelib.server");
		server.stop();
		Locale.setDefault(savedLocale);
		TimeZone.setDefault(savedTz);
	}

	private void register() throws Exception
	{
		SSPushHelper.startPush(ctx);
		// The count is read after startPush returns, so this need not wait for a new post; it
		// waits until the work clears the dirty flag.
		waitPosts(server.posted().size());
	}

	private void waitPosts(final int n) throws Exception
	{
		TestSupport.idleUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return server.posted().size() >= n && !PreferenceStore.getBoolean(ctx, "dirty", false);
			}
		});
	}

	private String topics()
	{
		return PreferenceStore.getString(ctx, "fcm_registered_topics");
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registersTopicsAndTokenThenShowsPushes() throws Exception
	{
		SSPushHelper.setUserAgreed(ctx, true);
		register();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager().getComponentEnabledSetting(new ComponentName(ctx, SSPush_FCM.class)));
		// No register follows, yet the next check expects ss_paid_user, so setting the paid flag
		// must update topics by itself.
		PurchaseStatus.setPaidUser(ctx, true);
		// Topics are joined in sorted order; Korean adds ss_lang_cjk and Seoul's UTC+9 gives
		// ss_tz_9.
		assertEquals(PKG + ",ss_country_KR,ss_lang_cjk,ss_lang_ko,ss_paid_user,ss_tz_9", topics());
		String token = PreferenceStore.getString(ctx, "fcm_device_token");
		String body = server.posted().get(0).body;
		// The time zone id is URL-encoded, so Asia/Seoul is sent as Asia%2FSeoul.
		assertTrue(body, body.startsWith("token=" + token + "&method=fcm&appid=" + ctx.getPackageName()) && body.endsWith("&lang=ko&country=KR&tz=Asia%2FSeoul"));

		register();
		Locale.setDefault(Locale.US);
		register();
		assertEquals(PKG + ",ss_country_US,ss_lang_en,ss_lang_en-US,ss_paid_user,ss_tz_9", topics());
		// Re-registering and a locale change update topics but send no second post, since the
		// token is unchanged.
		assertEquals(1, server.posted().size());

		// Drops the cached id so the next token request makes a new one; onNewToken must then
		// trigger a post of that new token.
		FirebaseInstanceId.getInstance().deleteInstanceId();
		SSPushService_FCM service = Robolectric.setupService(SSPushService_FCM.class);
		service.onNewToken("t2");
		waitPosts(2);
		String token2 = PreferenceStore.getString(ctx, "fcm_device_token");
		assertTrue(!token2.equals(token) && server.posted().get(1).body.startsWith("token=" + token2));

		service.onMessageReceived(new RemoteMessage("m1", null, new RemoteMessage.Notification("Hi", "First")));
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("sspush_json", "{\"title\":\"Sale\",\"body\":\"Second\"}");
		service.onMessageReceived(new RemoteMessage("m2", data, null));
		TreeSet<String> shown = new TreeSet<String>();
		for (Notification n : notifications())
			shown.add(n.extras.getString(Notification.EXTRA_TITLE) + ":" + n.extras.getString(Notification.EXTRA_TEXT));
		// A notification-only message and a data-only sspush_json message each show one
		// notification; the TreeSet makes the check independent of their order.
		assertEquals("[Hi:First, Sale:Second]", shown.toString());
	}

	@Test
	public void topicsFollowLocaleAndTimeZoneAndOnlyKeptWhenDone() throws Exception
	{
		register();
		Locale.setDefault(Locale.TAIWAN);
		register();
		// Traditional Chinese in Taiwan adds the script topic zh-Hant alongside zh and zh-TW.
		assertEquals("ss_country_TW,ss_lang_cjk,ss_lang_zh,ss_lang_zh-Hant,ss_lang_zh-TW,ss_tz_9", topics());
		Locale.setDefault(new Locale("zh", "SG"));
		register();
		// Singapore also gets ss_country_etc, unlike KR, US and TW, and zh-SG maps to the zh-Hans
		// script.
		assertEquals("ss_country_SG,ss_country_etc,ss_lang_cjk,ss_lang_zh,ss_lang_zh-Hans,ss_lang_zh-SG,ss_tz_9", topics());

		// failed (un)subscriptions are not kept, so the next registration retries them
		Task.failure = new Exception("offline");
		// Java's old code iw comes out as the topic ss_lang_he, and Kolkata's UTC+5:30 gives
		// ss_tz_5.
		Locale.setDefault(new Locale("iw", "IL"));
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		register();
		// The whole failed change is dropped, so the stored list still begins with the Singapore
		// topics.
		assertTrue(topics().startsWith("ss_country_SG,"));
		Task.failure = null;
		register();
		assertEquals("ss_country_IL,ss_country_etc,ss_lang_etc,ss_lang_he,ss_tz_5", topics());
	}

	@Test
	public void resendsTokenOnEveryTenthRegistration() throws Exception
	{
		register();
		for (int i = 1; i < 10; i++)
			SSPushHelper.startPush(ctx);
		assertEquals(1, server.posted().size());
		// The eleventh call, ten after the first post, resends the token.
		register();
		waitPosts(2);
		assertEquals(server.posted().get(0).body, server.posted().get(1).body);
	}

	@Test
	public void payloadReplacesNotificationAndTapCarriesData() throws Exception
	{
		ComponentName main = new ComponentName(ctx, "kr.co.sysavan.MainActivity");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, launcher);
		SSPushService_FCM service = Robolectric.setupService(SSPushService_FCM.class);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("sspush_json", "{\"title\":");
		service.onMessageReceived(new RemoteMessage("m1", data, new RemoteMessage.Notification("Hi", "First")));
		// Malformed sspush_json suppresses the message entirely, even its notification part.
		assertEquals(0, notifications().size());

		data.put("sspush_json", "{\"body\":\"Only body\"}");
		data.put("stage", "3");
		service.onMessageReceived(new RemoteMessage("m2", data, null));
		Notification n = notifications().get(0);
		// With no title in the payload, the app's label is used.
		assertEquals(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString(), n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(main, tap.getComponent());
		// Data entries beyond sspush_json, here stage, are copied onto the launch intent.
		assertEquals("3", tap.getStringExtra("stage"));
	}
}
