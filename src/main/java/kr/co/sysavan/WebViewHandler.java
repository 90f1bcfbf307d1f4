package kr.co.sysavan;

import android.os.Handler;
import android.os.Looper;

/**
 * 메인 스레드 핸들러. SSGameWebView 가 WebViewTask 를 post 한다.
 */
class WebViewHandler extends Handler {
	/**
	 * Bound to the main looper, so WebViewTask can build its dialog and WebView.
	 */
	WebViewHandler() {
		super(Looper.getMainLooper());
	}
}
