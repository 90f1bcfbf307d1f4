/*
 * Relays the coupon page's two events to Unity by calling the coupon object's callback handler
 * with its listener name, a function name and one string parameter.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameCoupon;

/**
 * 쿠폰 결과를 Unity 로: onSSGameCouponRegister("true|itemId" 또는 "false|itemId"), onSSGameCouponClose("").
 */
class CouponUnityHandler implements SSGameCoupon.SSGameCouponUnityHandler
{
    private final SSUnityGameCoupon mCoupon;

    CouponUnityHandler(SSUnityGameCoupon coupon)
    {
        mCoupon = coupon;
    }

    @Override
    public void onCouponRegister(boolean success, String message)
    {
        // The boolean is turned into text and joined to the message with a bar, so success with
        // message X sends "true|X". The handler and listener are read at call time, and the event
        // is dropped when no handler is set.
        if (mCoupon.mUnityCBHandler != null) mCoupon.mUnityCBHandler.CallFunc(mCoupon.mUnityListener, "onSSGameCouponRegister", success + "|" + message);
    }

    @Override
    public void onClosed()
    {
        if (mCoupon.mUnityCBHandler != null) mCoupon.mUnityCBHandler.CallFunc(mCoupon.mUnityListener, "onSSGameCouponClose", "");
    }
}
