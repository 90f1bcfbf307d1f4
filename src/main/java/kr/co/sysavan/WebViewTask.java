/*
 * Builds a fullscreen, title-less dialog holding a JavaScript-enabled web view, loads the URL
 * given at construction and shows it. It creates views, so it must run on the main thread. Any
 * dismissal, not only the back key, queues onSSGameWebtoonClose through
 * SSGameWebView.mQueueMessage.
 */
package kr.co.sysavan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * url 을 SSGameWebView.mAct 위의 전체화면 다이얼로그로 보여줌. 백키로 닫히면 큐를 통해
 * onSSGameWebtoonClose 를 호출함.
 */
class WebViewTask implements Runnable {
	private final String mUrl;

	WebViewTask(String url) {
		mUrl = url;
	}

	@Override
	public void run() {
		Dialog dialog = new Dialog(SSGameWebView.mAct, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		WebView webView = new WebView(SSGameWebView.mAct);
		webView.getSettings().setJavaScriptEnabled(true);
		// 링크는 이 웹뷰 안에서 열림.
		webView.setWebViewClient(new WebViewClient());
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				SSGameWebView.mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						SSGameWebView.onSSGameWebtoonClose();
					}
				});
			}
		});
		webView.loadUrl(mUrl);
		dialog.show();
	}
}
