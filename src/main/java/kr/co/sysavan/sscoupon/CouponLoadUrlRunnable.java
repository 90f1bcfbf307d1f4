/*
 * Loads a fixed URL into a fixed coupon web view, passing false as loadUrl's second argument, as
 * the retry listener does.
 */
package kr.co.sysavan.sscoupon;

class CouponLoadUrlRunnable implements Runnable {
	private final SSCouponWebView mWebView;
	private final String mUrl;

	CouponLoadUrlRunnable(SSCouponWebView webView, String url) {
		mWebView = webView;
		mUrl = url;
	}

	@Override
	public void run() {
		mWebView.loadUrl(mUrl, false);
	}
}
