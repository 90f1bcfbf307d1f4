package kr.co.sysavan;

import android.app.Activity;

/**
 * GL 큐에서 실행됨. RESULT_OK 이면 저장된 파일 경로를, 아니면 빈 문자열을 넘김.
 */
class ImagePickerResultTask implements Runnable {
	private final int mResultCode;

	ImagePickerResultTask(int resultCode) {
		mResultCode = resultCode;
	}

	@Override
	public void run() {
		// Any result other than RESULT_OK, a cancel included, reports an empty path.
		SSGameImagePicker.onSSGameImagePickerResult(mResultCode == Activity.RESULT_OK ? SSGameImagePicker.mDstFilePath : "");
	}
}
