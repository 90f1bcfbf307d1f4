package kr.co.sysavan.ssboard;

/**
 * Off by default; one static flag for the whole process.
 */
class BoardUtils {
	// shows the page's commands as toasts when on
	static boolean debug = false;
}
