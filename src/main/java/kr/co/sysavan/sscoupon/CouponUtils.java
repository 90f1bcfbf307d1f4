/*
 * Holds the coupon debug flag and forwards hasCoupon to SSCouponManager.
 */
package kr.co.sysavan.sscoupon;

class CouponUtils {
	static boolean debug = false;

	static boolean hasCoupon(String couponCode) {
		return SSCouponManager.hasCoupon(couponCode);
	}
}
