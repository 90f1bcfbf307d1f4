package kr.co.sysavan.sscoupon;

import android.view.View;

/** 로딩 실패 화면의 Retry: 실패 화면을 숨기고 현재 URL 을 다시 읽는다. */
class CouponRetryClickListener implements View.OnClickListener {
	private final SSCouponWebView mWebView;

	CouponRetryClickListener(SSCouponWebView webView) {
		mWebView = webView;
	}

	@Override
	public void onClick(View v) {
		// Hides the failed page first, then reloads the URL current at the time of the click.
		mWebView.setLoadingFailPageVisible(false);
		mWebView.loadUrl(mWebView.getCurrentUrl(), false);
	}
}
