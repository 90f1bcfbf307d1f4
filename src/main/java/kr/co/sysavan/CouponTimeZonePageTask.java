package kr.co.sysavan;

import kr.co.sysavan.sscoupon.SSCouponRequestConfig;

/** tz_offset 이 담긴 요청으로 쿠폰 등록 페이지를 연다. */
class CouponTimeZonePageTask extends CouponPageTask {
	/**
	 * Opens the page exactly as CouponPageTask does; the offset travels inside the request.
	 */
	CouponTimeZonePageTask(SSCouponRequestConfig request) {
		super(request);
	}
}
