package kr.co.sysavan.sspush;

/**
 * 게임이 넘기는 푸시 설정. gcmSenderID 가 "__default__sender__id__" 이면 기본 sender id 를 쓴다.
 */
public class SSPushConfig {
	/**
	 * Holds null until a caller sets it; nothing in this class checks the value.
	 */
	public String gcmSenderID;
}
