/*
 * Builds a board web page request from the caller's arguments and the current session key, then
 * posts a BoardPageTask carrying it to a shared Handler. The static setters store the activity,
 * queue message and close handler in package-visible fields. Every board request is given the same
 * BoardListenerImpl instance as its result listener.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;

import kr.co.sysavan.ssboard.SSBoardRequestConfig;
import kr.co.sysavan.ssboard.SSBoardResultListener;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SessionInfo;

public class SSGameBoard {
	static Activity mAct = null;
	static CommonGLQueueMessage mQueueMessage = null;
	static SSGameBoardUnityHandler mUnityHandler = null;
	
	public interface SSGameBoardQueueMessage extends CommonGLQueueMessage {
		
	}

	public interface SSGameBoardUnityHandler {
		void onClosed();
	}
	
	public static void setActivity(Activity activity) {
		mAct = activity;
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}
	
	public static void setUnityHandler(SSGameBoardUnityHandler handler) {
		mUnityHandler = handler;
	}
	
	
	public static native void onSSGameBoardViewClose();
	
	static Handler mHandler = new BoardHandler();
	private static SSBoardResultListener mBoardListener = new BoardListenerImpl();
	
	public static void showBoardPage(String title, String boardId, String userAgent, String filter, boolean useHeader, String category, String sort, String keyword) {

		String sessionKey = SessionInfo.getInstance().getSessionKey();
		SSBoardRequestConfig request = new SSBoardRequestConfig();

		request.setUrl("https://board.gameservice.example");
		request.setSessionKey(sessionKey);
		request.setUserAgent(userAgent);
		request.setBoardTitle(title);
		request.setBoardId(boardId);
		

		// A true useHeader calls setHideHeader; false leaves the header setting at the config's
		// default.
		if (useHeader) {
			request.setHideHeader();
		}
		// Null or empty category, sort, keyword and filter are each left unset, so passing "" for
		// sort sends no sort at all.
		if (category != null && category.length() > 0) {
			request.setCategory(category);
		}
		if (sort != null && sort.length() > 0) {
			request.setSort(sort);	
		}
		if (keyword != null && keyword.length() > 0) {
			request.setKeyword(keyword);
		}
		if (filter != null && filter.length() > 0) {
			request.setFilter(filter);
		}

		request.put("overview", "true");
		request.put("overwriteuseragent", "false");
		request.setRegisterResultListener(mBoardListener);

		
		mHandler.post(new BoardPageTask(request));
	}
}
