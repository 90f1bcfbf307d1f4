/*
 * Finishes the given activity when the coupon page closes; setBackEnabled has no effect here.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;

/** SSCouponActivity 용: 페이지가 닫히면 액티비티를 끝낸다. */
class CouponCloseListener implements SSCouponWebView.CouponListener {
	private final Activity mActivity;

	CouponCloseListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onClose() {
		mActivity.finish();
	}

	@Override
	public void setBackEnabled(boolean enabled) {
	}
}
