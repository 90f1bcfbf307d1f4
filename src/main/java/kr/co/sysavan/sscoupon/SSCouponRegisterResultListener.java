package kr.co.sysavan.sscoupon;

/**
 * 쿠폰등록 결과와 쿠폰 페이지 닫힘을 받는 리스너.
 */
public interface SSCouponRegisterResultListener {
	/** success: 등록 성공 여부, message: 쿠폰의 item id */
	void onRegisterResult(boolean success, String message);

	/**
	 * Called when the coupon page closes, apart from any register result.
	 */
	void onClose();
}
