/*
 * Lets a Unity host open the coupon registration page through one shared object. The first
 * sharedInstance call creates it and registers a CouponUnityHandler wrapping it with SSGameCoupon,
 * and the listener name and callback handler stored later sit on that same instance. Both
 * showCouponPage overloads forward to SSGameCoupon.showRegisterPageWithTimeZone, one with extra
 * condition strings and one without.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameCoupon;

/**
 * <P>Unity3D 플랫폼에서 쿠폰 등록 페이지를 사용할 수 있도록 지원하는 Wrapper Class 입니다.</P>
 */
public class SSUnityGameCoupon
{
    private static SSUnityGameCoupon mInst = null;
    public static SSUnityGameCoupon sharedInstance()
    {
        if(mInst == null)
        {
            mInst = new SSUnityGameCoupon();
            // Runs once, when the instance is first built, so each later call reuses the handler
            // already registered.
            mInst.initHandler();
        }

        return mInst;
    }

    String mUnityListener = null;
    SSUnityCBHandler mUnityCBHandler = null;

    void initHandler()
    {
        SSGameCoupon.setUnityHandler(new CouponUnityHandler(this));
    }

    public void setUnityCBHandler(SSUnityCBHandler handler)
    {
        mUnityCBHandler = handler;
    }

    public void setUnityListener(String listener)
    {
        mUnityListener = listener;
    }

    /**
     * <P>쿠폰등록 페이지를 열기 위한 함수입니다.</P>
     */
    public void showCouponPage(
            final String title,
            final String tz_offset
    )
    {
        SSGameCoupon.showRegisterPageWithTimeZone(
                title,
                tz_offset
        );
    }

    /**
     * <P>쿠폰등록 페이지를 열기 위한 함수입니다.</P>
     */
    public void showCouponPage(
            final String title,
            final String tz_offset,
            final String... conds
    )
    {
        SSGameCoupon.showRegisterPageWithTimeZone(
                title,
                tz_offset,
                conds
        );
    }
}
