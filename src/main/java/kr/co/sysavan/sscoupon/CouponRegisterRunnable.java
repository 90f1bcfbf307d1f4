/*
 * Applies one register command from the coupon page with the values captured from it.
 */
package kr.co.sysavan.sscoupon;

/**
 * register 명령: 성공한 쿠폰은 item id, 시간과 함께 저장하고, 결과(item id)를 알린 뒤 next_url 을 읽는다.
 */
class CouponRegisterRunnable implements Runnable {
	private final SSCouponWebView mWebView;
	private final String mStatus;
	private final String mCouponCode;
	private final String mItemId;
	private final String mNextUrl;

	CouponRegisterRunnable(SSCouponWebView webView, String status, String couponCode, String itemId, String nextUrl) {
		mWebView = webView;
		mStatus = status;
		mCouponCode = couponCode;
		mItemId = itemId;
		mNextUrl = nextUrl;
	}

	@Override
	public void run() {
		// Compared ignoring case, so "SUCCESS" counts; any other status, null included, is a
		// failure and stores nothing.
		boolean success = "success".equalsIgnoreCase(mStatus);
		if (success) {
			// Stored with the current time in milliseconds.
			SSCouponManager.addCoupon(new SSCouponManager.SSCoupon(mCouponCode, mItemId, System.currentTimeMillis()));
		}
		// Called on failure too; the message is the item id.
		if (mWebView.registerResultListener != null) mWebView.registerResultListener.onRegisterResult(success, mItemId);
		// A blank next_url leaves the page where it is.
		if (!SSCouponWebView.isBlank(mNextUrl)) {
			mWebView.loadUrl(mNextUrl, false);
		}
	}
}
