package kr.co.sysavan;

import kr.co.sysavan.ssboard.SSBoardResultListener;

/** Tells the game the board page closed: the Unity handler if set, else the native method on the GL queue. */
class BoardListenerImpl implements SSBoardResultListener {
	@Override
	public void onClose() {
		// The Unity handler wins when set; otherwise mQueueMessage must be set for the native
		// callback.
		if (SSGameBoard.mUnityHandler != null) {
			SSGameBoard.mUnityHandler.onClosed();
		} else {
			SSGameBoard.mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					SSGameBoard.onSSGameBoardViewClose();
				}
			});
		}
	}
}
