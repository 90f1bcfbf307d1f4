/*
 * Holds the four link values captured when the message box was built and passes them to
 * SSGameKakaoLink.openAppLink on click; the pressed button is not checked.
 */
package kr.co.sysavan;

import android.content.DialogInterface;

/**
 * 메시지박스의 확인 버튼: 카카오톡 앱링크를 엶.
 */
class KakaoLinkDialogListener implements DialogInterface.OnClickListener {
	private final String mAppId;
	private final String mMessage;
	private final String mAppKey;
	private final String mAppValue;

	KakaoLinkDialogListener(String appid, String message, String appkey, String appvalue) {
		mAppId = appid;
		mMessage = message;
		mAppKey = appkey;
		mAppValue = appvalue;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SSGameKakaoLink.openAppLink(mAppId, mMessage, mAppKey, mAppValue);
	}
}
