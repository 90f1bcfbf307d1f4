package kr.co.sysavan.sscoupon;

/**
 * 페이지의 check_alreadyused 명령을 대신 처리하는 리스너. 처리했으면 true 를 돌려준다.
 */
public interface SSCouponCheckAlreadyUsedResultListener {
	boolean handle(SSCouponWebView view, String couponCode, String itemId, String yesNextUrl, String noNextUrl);
}
