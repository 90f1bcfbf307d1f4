package kr.co.sysavan.ssboard;

import android.view.View;

/** OK on the failed page closes the page. */
class BoardOkClickListener implements View.OnClickListener {
	private SSBoardWebView mWebView;

	BoardOkClickListener(SSBoardWebView webView) {
		mWebView = webView;
	}

	@Override
	public void onClick(View v) {
		// With no listener set the button does nothing.
		if (mWebView.listener != null) mWebView.listener.onClose();
	}
}
