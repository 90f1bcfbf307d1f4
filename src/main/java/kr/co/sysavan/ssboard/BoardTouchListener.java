package kr.co.sysavan.ssboard;

import android.view.MotionEvent;
import android.view.View;

/** Gives the touched web view focus so the keyboard can open; the touch goes on to it. */
class BoardTouchListener implements View.OnTouchListener {
	/**
	 * The web view argument is not kept; focus goes to whichever view was touched.
	 */
	BoardTouchListener(SSBoardWebView webView) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!v.hasFocus()) {
			v.requestFocus();
		}
		// false leaves the touch to the web view, so taps and scrolling still work.
		return false;
	}
}
