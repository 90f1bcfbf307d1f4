package kr.co.sysavan.sscoupon;

import android.view.MotionEvent;
import android.view.View;

/** 터치된 웹뷰에 포커스를 주어 키보드가 뜰 수 있게 하고, 터치는 그대로 넘긴다. */
class CouponTouchListener implements View.OnTouchListener {
	CouponTouchListener(SSCouponWebView webView) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Only down and up take focus; other events pass straight through, and false leaves every
		// touch to the web view.
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
			v.requestFocus();
		}
		return false;
	}
}
