package kr.co.sysavan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 메인 스레드 핸들러. what 0x00 은 pickImageToFile 요청.
 */
class ImagePickerHandler extends Handler {
	ImagePickerHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// Other what values are ignored; the message's Bundle goes on unchanged.
		if (msg.what == 0x00) {
			SSGameImagePicker.pickImageToFile(msg.getData());
		}
	}
}
