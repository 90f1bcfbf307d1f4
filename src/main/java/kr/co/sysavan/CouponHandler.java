package kr.co.sysavan;

import android.os.Handler;
import android.os.Looper;

/** 쿠폰 페이지를 여는 작업을 메인 스레드에서 돌린다. */
class CouponHandler extends Handler {
	/**
	 * Bound to the main looper, so posted tasks may touch views.
	 */
	CouponHandler() {
		super(Looper.getMainLooper());
	}
}
