/*
 * Opens the coupon registration dialog with the request fixed at construction; SSGameCoupon.mAct
 * is read when the task runs, not when it is built.
 */
package kr.co.sysavan;

import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sscoupon.SSCouponRequestConfig;

/** 쿠폰 등록 페이지를 SSGameCoupon.mAct 위에 다이얼로그로 연다. */
class CouponPageTask implements Runnable {
	private final SSCouponRequestConfig mRequest;

	CouponPageTask(SSCouponRequestConfig request) {
		mRequest = request;
	}

	@Override
	public void run() {
		SSCouponManager.startSSCouponDialog(SSGameCoupon.mAct, mRequest);
	}
}
