package kr.co.sysavan.ssboard;

import android.view.View;

/** Retry on the failed page hides it and loads the current URL again. */
class BoardRetryClickListener implements View.OnClickListener {
	private SSBoardWebView mWebView;

	BoardRetryClickListener(SSBoardWebView webView) {
		mWebView = webView;
	}

	@Override
	public void onClick(View v) {
		// Hides the failed page first, then reloads the URL current at the time of the click.
		mWebView.setLoadingFailPageVisible(false);
		mWebView.loadUrl(mWebView.getCurrentUrl(), false);
	}
}
