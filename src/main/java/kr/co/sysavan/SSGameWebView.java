/*
 * Stores the activity and queue message for the web view and shows a page by posting a WebViewTask
 * built from the given URL to a shared Handler; onSSGameWebtoonClose is declared as a native
 * method.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class SSGameWebView {
	public interface SSGameWebViewQueueMessage extends CommonGLQueueMessage {

	}
	static Handler mHandler = new WebViewHandler();
	static Activity mAct = null;
	static CommonGLQueueMessage mQueueMessage = null;

	public static void setActivity(Activity activity) {
		mAct = activity;
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}
	
	public static void showWebView(String url) {
		mHandler.post(new WebViewTask(url));
	}
	
	public static native void onSSGameWebtoonClose();
}
