package kr.co.sysavan;

import android.os.Handler;
import android.os.Looper;

/** Runs SSGameBoard's tasks on the main thread. */
class BoardHandler extends Handler {
	/**
	 * Bound to the main looper, so posted tasks may touch views.
	 */
	BoardHandler() {
		super(Looper.getMainLooper());
	}
}
