/*
 * Forwards the click to the web view's close listener, read at click time; if none is set, the
 * click does nothing.
 */
package kr.co.sysavan.sscoupon;

import android.view.View;

/** 로딩 실패 화면의 OK: 페이지를 닫는다. */
class CouponOkClickListener implements View.OnClickListener {
	private final SSCouponWebView mWebView;

	CouponOkClickListener(SSCouponWebView webView) {
		mWebView = webView;
	}

	@Override
	public void onClick(View v) {
		if (mWebView.listener != null) mWebView.listener.onClose();
	}
}
