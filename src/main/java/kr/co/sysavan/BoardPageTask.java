package kr.co.sysavan;

import kr.co.sysavan.ssboard.SSBoardDialog;
import kr.co.sysavan.ssboard.SSBoardRequestConfig;

/** Opens the board page as a dialog over the game's activity. */
class BoardPageTask implements Runnable {
	private SSBoardRequestConfig mRequest;

	BoardPageTask(SSBoardRequestConfig request) {
		mRequest = request;
	}

	@Override
	public void run() {
		// Creates a dialog: run on the main thread with SSGameBoard.mAct already set.
		new SSBoardDialog(SSGameBoard.mAct, mRequest).show();
	}
}
