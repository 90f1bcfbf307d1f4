/*
 * Robolectric tests of the GCM client started through SSPush.startPush, reusing the FCM test's
 * device setup and the InstanceID stub's one-token-per-sender store. sync() first waits for the
 * push executor to run a marker task, then for the dirty preference to clear, so each check sees
 * finished work.
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import gameserver.GameServerStub;
import kr.co.sysavan.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSPush_GCMTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final GameServerStub server = new GameServerStub(null);

	@Before
	public void setUp() throws Exception
	{
		SSPush_FCMTest.setUpDevice(ctx, server);
	}

	@After
	public void tearDown()
	{
		System.clearProperty("ssgamelib.server");
		server.stop();
	}

	private void init(String sender) throws Exception
	{
		SSPushConfig conf = new SSPushConfig();
		conf.gcmSenderID = sender;
		assertTrue(SSPush.startPush(ctx, SSPush_GCM.class.getName(), conf));
		sync();
	}

	/** Waits for the push thread, then for the post it started. */
	private void sync() throws Exception
	{
		// The marker runs on the push executor; the 15-second bound turns a stuck thread into a
		// failure rather than a hang.
		final CountDownLatch done = new CountDownLatch(1);
		SSPush.sPushThreadExecutor.execute(new Runnable()
		{
			public void run()
			{
				done.countDown();
			}
		});
		assertTrue(done.await(15, TimeUnit.SECONDS));
		TestSupport.idleUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !SSPushPref.getPrefBool(ctx, "dirty", false);
			}
		});
	}

	private String posted(int i)
	{
		return server.posted().get(i).body;
	}

	@Test
	public void registersTokenShowsPushAndRefreshes() throws Exception
	{
		init("1234");
		String token = SSPushPref.getPref(ctx, "device_token");
		// The stub returns the same token for the same sender and scope, so this reads back what
		// was registered.
		assertEquals(InstanceID.getInstance(ctx).getToken("1234", "GCM", null), token);
		assertTrue(posted(0).startsWith("token=" + token + "&method=gcm&appid=" + ctx.getPackageName()));

		SSPushService_GCM service = Robolectric.setupService(SSPushService_GCM.class);
		Bundle push = new Bundle();
		push.putString("sspush_json", "{\"title\":\"Event\",\"body\":\"Come back\"}");
		service.onMessageReceived("1234", push);
		// A bundle without sspush_json shows nothing, leaving one notification.
		service.onMessageReceived("1234", new Bundle());
		List<Notification> shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Come back", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

		InstanceID.getInstance(ctx).deleteToken("1234", "GCM");
		// Once the old token is deleted, the refresh fetches a new one and posts it.
		Robolectric.setupService(SSPushService_GCM.InstanceIDService.class).onTokenRefresh();
		sync();
		String token2 = SSPushPref.getPref(ctx, "device_token");
		assertTrue(!token2.equals(token) && posted(1).startsWith("token=" + token2 + "&"));

		init("__default__sender__id__");
		// The placeholder sender string is replaced by the built-in default before being stored.
		assertEquals(SSPush_GCM.DEFAULT_SENDER_ID_SYSAVAN_GCM, SSPushPref.getPref(ctx, "sender_id"));
	}

	@Test
	public void resendsOnEveryFifthCallAndTellsServerOnUnregister() throws Exception
	{
		for (int i = 0; i < 5; i++)
			init("1234");
		assertEquals(1, server.posted().size());
		init("1234");
		// Calls two to five post nothing; the sixth, five after the first post, resends the same
		// body.
		assertEquals(2, server.posted().size());
		assertEquals(posted(0), posted(1));

		String token = SSPushPref.getPref(ctx, "device_token");
		SSPush.setPushNoti(ctx, false);
		init("1234");
		assertEquals(3, server.posted().size());
		// Turning notifications off makes the next start post an empty token and delete the GCM
		// token, so a new one is made next time.
		assertTrue(posted(2).startsWith("token=&method=gcm&"));
		assertFalse(token.equals(InstanceID.getInstance(ctx).getToken("1234", "GCM", null)));
	}

	@Test
	public void unknownClientOrFailedTokenRegistersNothing() throws Exception
	{
		assertNull(SSPush.createSSPushClient("kr.co.sysavan.sspush.NoSuchClient"));
		// A class that is not a push client makes startPush fail.
		assertFalse(SSPush.startPush(ctx, String.class.getName(), new SSPushConfig()));
		SSPush.setPushClientClassName(ctx, "kr.co.sysavan.sspush.NoSuchClient");
		// With an unknown stored client class, a token refresh posts nothing.
		Robolectric.setupService(SSPushService_GCM.InstanceIDService.class).onTokenRefresh();
		// An empty sender makes getToken throw, leaving the stored token empty and nothing posted.
		init("");
		assertEquals("", SSPushPref.getPref(ctx, "device_token"));
		assertEquals(0, server.posted().size());
	}
}
