/*
 * Finishes the activity passed at construction when the board page closes, so build it with the
 * activity hosting that page.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;

/** Finishes SSBoardActivity when its page closes. */
class BoardCloseListener implements SSBoardWebView.CloseListener {
	private Activity mActivity;

	BoardCloseListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onClose() {
		mActivity.finish();
	}
}
