/*
 * Turns a bundle of eight string values into a call to openAppLinkWithMsgBoxInternal on the main
 * looper, so the message box is built on the UI thread.
 */
package kr.co.sysavan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 메인 스레드 핸들러. openAppLinkWithMsgBox 가 보낸 번들로 확인 메시지박스를 띄움.
 */
class KakaoLinkHandler extends Handler {
	KakaoLinkHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// Matches on the enum ordinal, so sender and receiver must use the same constant; any
		// other what is dropped.
		if (msg.what == SSGameKakaoLink.KakaoLinkAction.OpenAppLinkWithMsgBox.ordinal()) {
			Bundle b = msg.getData();
			// Bundle keys must match the sender's exactly; a missing key arrives as null.
			SSGameKakaoLink.openAppLinkWithMsgBoxInternal(b.getString("appId"), b.getString("msg"),
					b.getString("appDataKey"), b.getString("appDataVal"),
					b.getString("msgBoxTitle"), b.getString("msgBoxMsg"),
					b.getString("msgBoxOkBtn"), b.getString("msgBoxCancelBtn"));
		}
	}
}
