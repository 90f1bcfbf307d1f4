package kr.co.sysavan.ssboard;

import android.content.Intent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests of the standalone board activity. It reads a JSON config from the "config"
 * intent extra, loads a board URL built from it into its WebView, and finishes on the close
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class SSBoardActivityTest {
	@Test
	public void loadsConfigUrlAndFinishesOnClose() {
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication()); // a device's WebView allows getInstance
		// The config's url becomes the page base and its board id the board_id query parameter, so
		// b7 appears as board_id=b7.
		String config = new SSBoardRequestConfig().setUrl("https://board.gameservice.example").setBoardId("b7").toJSONString();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SSBoardActivity.class).putExtra("config", config);
		SSBoardActivity a = Robolectric.buildActivity(SSBoardActivity.class, i).setup().get();
		WebView w = (WebView) a.findViewById(R.id.wv_main);
		String url = shadowOf(w).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://board.gameservice.example?") && url.contains("board_id=b7"));
		// Two history entries fake a followed link, so goBack on the activity's webView returns to
		// the first URL.
		shadowOf(w).pushEntryToHistory(url);
		shadowOf(w).pushEntryToHistory("https://board.gameservice.example/2"); // a link on the page
		a.webView.goBack();
		assertEquals(url, w.getUrl());
		// The ssboard close command makes the activity finish.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "ssboard://?action=close");
		assertTrue(a.isFinishing());
	}

	@Test
	public void defaultUrlIsHttps() {
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		// An empty config still loads an https URL, so a default base exists.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SSBoardActivity.class).putExtra("config", new SSBoardRequestConfig().toJSONString());
		SSBoardActivity a = Robolectric.buildActivity(SSBoardActivity.class, i).setup().get();
		assertTrue(shadowOf((WebView) a.findViewById(R.id.wv_main)).getLastLoadedUrl().startsWith("https://"));
	}
}
