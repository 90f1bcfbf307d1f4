package kr.co.sysavan;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.ssboard.R;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.unity.SSUnityCBHandler;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameBoard;
import kr.co.sysavan.sspatcher.SessionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests for the game board dialog driven through the Unity wrapper. Each test opens a
 * board page, reads the loaded URL and drives the WebViewClient by hand, then checks how the
 * dialog closes. With a Unity handler, a close is recorded in calls as Listener.func(param); with
 * no handler, it goes through a queued runnable that reaches the shadowed native
 * onSSGameBoardViewClose. setUp clears the Unity singleton and registers the handler again, so
 * each test starts with a fresh listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.sysavan", shadows = SSGameBoardTest.NativeBoard.class)
public class SSGameBoardTest {
	@Implements(SSGameBoard.class)
	public static class NativeBoard {
		/**
		 * Counts shadowed native close calls; it is static and not reset in setUp.
		 */
		static int closes;

		@Implementation
		protected static void onSSGameBoardViewClose() {
			closes++;
		}
	}

	final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication()); // a device's WebView allows getInstance
		SSGameBoard.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// Clearing mInst makes sharedInstance build a new wrapper, so no listener or handler
		// carries over from an earlier test.
		TestSupport.setStatic(SSUnityGameBoard.class, "mInst", null);
		SSUnityGameBoard.sharedInstance().setUnityListener("Board");
		SSUnityGameBoard.sharedInstance().setUnityCBHandler(new SSUnityCBHandler() {
			public void CallFunc(String listener, String func, String param) {
				calls.add(listener + "." + func + "(" + param + ")");
			}
		});
	}

	// order as SSGameBoard.showBoardPage: title, board id, user agent, filter, header flag, category, sort, keyword
	static Dialog show(String sort) {
		SSUnityGameBoard.sharedInstance().showBoardPage("Title", "b1", "UA", "", true, "cat", sort, "");
		// The dialog is read only after the main looper has idled.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView web(Dialog d) {
		return (WebView) d.findViewById(R.id.wv_main);
	}

	static WebViewClient client(Dialog d) {
		return shadowOf(web(d)).getWebViewClient();
	}

	@Test
	public void unityOpensPageAndClosesOnCommandAndBackKey() {
		// The session key is set only while the page is shown and is cleared right after, so its
		// value must already be in the loaded URL.
		SessionInfo.getInstance().setSessionKey("sk");
		Dialog d = show("");
		SessionInfo.getInstance().setSessionKey(null);
		assertTrue(d.isShowing());
		String url = shadowOf(web(d)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://board.gameservice.example?"));
		// Each parameter must appear; for example, hide_header=true comes from the header flag
		// passed as true.
		for (String v : new String[] {"board_id=b1", "board_title=Title", "user_agent=UA", "category=cat", "session_key=sk", "hide_header=true", "os=android"}) {
			assertTrue(url, url.contains(v));
		}
		// Empty sort, keyword and filter are left out of the query entirely, and no parameter may
		// render as the text null.
		for (String v : new String[] {"sort", "keyword", "filter", "null", "overview", "url="}) {
			assertFalse(url, url.contains(v));
		}
		// the same command again within two seconds is only loaded, not run (at a present-day clock)
		SystemClock.setCurrentTimeMillis(1700000000000L);
		client(d).shouldOverrideUrlLoading(web(d), "ssboard://?action=close");
		client(d).shouldOverrideUrlLoading(web(d), "ssboard://?action=close");
		assertEquals("ssboard://?action=close", shadowOf(web(d)).getLastLoadedUrl());
		// The dismissal and the Unity callback are checked only after idling the main looper.
		idle();
		assertFalse(d.isShowing());
		// Exactly one close callback, with an empty param, shows the repeated command did not
		// close twice.
		assertEquals("[Board.onSSGameBoardViewClose()]", calls.toString());

		// A second page, opened with sort "new", is closed by the back key, which brings Unity
		// close calls to two.
		d = show("new");
		d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(d.isShowing());
		assertEquals(2, calls.size());
	}

	@Test
	public void failedPageRetriesAndOkClosesThroughNativeQueue() {
		// With the Unity handler cleared, the close must go to native through the GL queue rather
		// than to the calls list.
		SSGameBoard.setUnityHandler(null);
		final List<Runnable> queued = new ArrayList<Runnable>();
		SSGameBoard.setQueueMessage(new CommonGLQueueMessage() {
			public void run(Runnable r) {
				queued.add(r);
			}
		});
		Dialog d = show("new");
		WebView w = web(d);
		String url = shadowOf(w).getLastLoadedUrl();
		View failed = d.findViewById(R.id.rl_loading_failed), loading = d.findViewById(R.id.rl_loading_now);
		// onPageFinished comes before onReceivedError, yet the error still shows the failed panel
		// and hides the loading panel.
		client(d).onPageFinished(w, url);
		client(d).onReceivedError(w, -2, "offline", url);
		assertEquals(View.VISIBLE, failed.getVisibility());
		assertEquals(View.GONE, loading.getVisibility());
		// Retry hides the failed panel, shows loading again and reloads the same URL.
		d.findViewById(R.id.btn_retry).performClick();
		assertEquals(View.GONE, failed.getVisibility());
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(url, shadowOf(w).getLastLoadedUrl());

		// A second error shows the failed panel again, and its OK button closes the dialog.
		client(d).onReceivedError(w, -2, "offline", url);
		d.findViewById(R.id.btn_ok).performClick();
		idle();
		assertFalse(d.isShowing());
		// No Unity call is made and one runnable is queued; native sees the close only after that
		// runnable runs.
		assertTrue(calls.isEmpty());
		assertEquals(1, queued.size());
		queued.get(0).run();
		assertEquals(1, NativeBoard.closes);
	}
}
