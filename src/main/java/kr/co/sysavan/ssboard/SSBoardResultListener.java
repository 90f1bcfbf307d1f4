package kr.co.sysavan.ssboard;

/** Told when the board page closes. */
public interface SSBoardResultListener {
	/**
	 * BoardListenerImpl forwards this to Unity or the GL queue.
	 */
	void onClose();
}
