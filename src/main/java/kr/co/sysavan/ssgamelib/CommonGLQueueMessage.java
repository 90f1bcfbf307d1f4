package kr.co.sysavan.ssgamelib;

/**
 * 네이티브 엔진이 넘겨주는 GL 스레드 큐. run 으로 넘긴 작업은 GL 스레드에서 실행된다.
 */
public interface CommonGLQueueMessage {
	/**
	 * Used for native callbacks: board and coupon when no Unity handler is set, the web view close
	 * always.
	 */
	void run(Runnable runnable);
}
