package kr.co.sysavan;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric test that shows a web page in a dialog. It checks that the back key dismisses the
 * dialog and that the close reaches the shadowed native onSSGameWebtoonClose only through the
 * queued GL runnable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.sysavan", shadows = {SSGameWebViewTest.Native.class})
public class SSGameWebViewTest {
	@Implements(SSGameWebView.class)
	public static class Native {
		static int closed;

		@Implementation
		protected static void onSSGameWebtoonClose() {
			closed++;
		}
	}

	@Test
	public void showsPageAndBackKeyReportsClose() {
		final List<Runnable> queue = new ArrayList<Runnable>();
		SSGameWebView.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		SSGameWebView.setQueueMessage(new CommonGLQueueMessage() {
			public void run(Runnable r) {
				queue.add(r);
			}
		});
		SSGameWebView.showWebView("https://toon.example/episode/3");
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The WebView is the first child of the dialog's content view, and it must have loaded the
		// given URL with JavaScript on.
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://toon.example/episode/3", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Dismissal alone does not call native; the count goes from 0 to 1 only when the queued
		// runnable runs.
		assertEquals(0, Native.closed);
		queue.get(0).run();
		assertEquals(1, Native.closed);
	}
}
