/*
 * Routes coupon results to the game: a set Unity handler takes precedence; otherwise a register
 * result goes through the GL queue to the native callback when a queue is set. A close reaches the
 * game only through the Unity handler.
 */
package kr.co.sysavan;

import kr.co.sysavan.sscoupon.SSCouponRegisterResultListener;

/**
 * 쿠폰 결과를 게임에 알린다: Unity 핸들러가 있으면 그쪽으로, 없으면 네이티브 onSSGameCouponRegister 를 GL 큐로.
 */
class CouponListenerImpl implements SSCouponRegisterResultListener {
	@Override
	public void onRegisterResult(final boolean success, final String message) {
		if (SSGameCoupon.mUnityHandler != null) {
			SSGameCoupon.mUnityHandler.onCouponRegister(success, message);
		} else if (SSGameCoupon.mQueueMessage != null) {
			SSGameCoupon.mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					SSGameCoupon.onSSGameCouponRegister(success, message);
				}
			});
		}
	}

	@Override
	public void onClose() {
		if (SSGameCoupon.mUnityHandler != null) {
			SSGameCoupon.mUnityHandler.onClosed();
		}
	}
}
