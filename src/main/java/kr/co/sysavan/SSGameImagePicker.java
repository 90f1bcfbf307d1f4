package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.FileUtil;

public class SSGameImagePicker  {
	public interface SSGameImagePickerQueueMessage extends CommonGLQueueMessage {
		
	}
	static Handler mHandler = new ImagePickerHandler();
	private static Activity mAct = null;
	private static CommonGLQueueMessage mQueueMessage = null;
	private static int mTag = -1;
	
	public static int REQCODE_IMAGEPICKER = 1682023;	
	private static ArrayList<String> mArrBtns = new ArrayList<String>();
	
	private static String mPrevData = "";
	private static String mTempPath = "";
	private static String mTempFilePath="";
	/**
	 * Streams are closed only after a full copy; an IOException on read or write leaves both open.
	 */
	static private void copy(File src, File dst) throws IOException {
	    FileInputStream inStream = new FileInputStream(src);
	    FileOutputStream outStream = new FileOutputStream(dst);

	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = inStream.read(buf)) > 0) {
	        outStream.write(buf, 0, len);
	    }
	    inStream.close();
	    outStream.close();
	}
	
	static String mDstFilePath = "";
	
	/**
	 * onActivityResult시에 호출되면서 콜백을 호출함.
	 * requestCode, resultCode, data 는 onActivityResult에서 받은 그대로 넘겨줌.
	 */
	public static boolean onSSGameImagePickerActivityResult(int requestCode, int resultCode, Intent data) {
		boolean res = false;
		if (requestCode == REQCODE_IMAGEPICKER) {
			// 여기서 파일을 복사해주고 콜백함수에 넣어줌.
			if (resultCode == Activity.RESULT_OK) try {
				// With RESULT_OK the cropped image is moved from the temp file to the destination
				// given to pickImageToFile, replacing any existing file there.
				File tempFile = new File(mTempFilePath);
				File dstFile = new File(mDstFilePath);
				if (dstFile.exists()) {
					dstFile.delete();
				}
				
				copy(tempFile, dstFile);
				tempFile.delete();

			} catch (IOException e) {			
			}
			// The result task runs whether or not the copy succeeded; any other resultCode leaves
			// the file at the destination as it was and the callback gets "".
			res = true;
			mQueueMessage.run(new ImagePickerResultTask(resultCode));
		} else {
			res = false;
		}
		
		return res;
	}// end of onActivityResult
    
    
	
    /**
     * Runs on the handler thread with the bundle built by pickImageToFile(String, int);
     * setTemporaryPath and setActivity must have been called.
     */
    public static void pickImageToFile(Bundle data) {
    	mTempFilePath =FileUtil.getFile(FileUtil.combinePath(mTempPath, "__temp__image__.jpg")).getAbsolutePath();
    	int cropSize = data.getInt("cropSize");
		File middleFile = new File(mTempFilePath);
		// The crop output file is recreated empty each time so a stale image from an earlier pick
		// cannot be returned.
		if (middleFile.exists()) {
			middleFile.delete();
		}

		try {
			middleFile.createNewFile();
		} catch (IOException e) {
		}    	
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_PICK);
    	intent.setType("image/*");
    	// 크롭앤 이미지캡쳐 이넌트를 호출하여 준다. 이 부분을 신경써서 보자.
    	intent.putExtra("crop", "true");
    	intent.putExtra("output", Uri.fromFile(middleFile));
    	intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    	intent.putExtra("outputX", cropSize);
		intent.putExtra("outputY", cropSize);
		// Aspect 1:1 with outputX and outputY both cropSize gives a square, e.g. cropSize 256
		// gives 256x256.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);	
    	mAct.startActivityForResult(intent, REQCODE_IMAGEPICKER);
		// Set after starting the picker but before any result can arrive, because the result is
		// delivered later on the same thread.
		mDstFilePath = data.getString("dstFilename");
    }
    
    // 파일 저장까지 해서 보냄. 결과파서는 dstFilename으로 옴.    
    public static void pickImageToFile(String dstFilename, int cropSize) {

        // what 0x00 marks a pick request for the image picker handler.
        Message msg = new Message();

        // Message를 식별하기 위한 구분자
        msg.what = 0x00;

        Bundle bundle = new Bundle();
        bundle.putString("dstFilename", dstFilename);
        bundle.putInt("cropSize", cropSize);
        msg.setData(bundle);

        mHandler.sendMessage(msg);
    }
	public static void setActivity(Activity activity) {
		mAct = activity;
	}

	public static void setQueueMessage(CommonGLQueueMessage msg) {
		mQueueMessage = msg;
	}
	public static void setTemporaryPath(String temporaryPath) {
		mTempPath = temporaryPath;
		// Creates the temp folder up front so the crop output file can be created in it.
		FileUtil.getFile(mTempPath).mkdirs();
	}
	public static native void onSSGameImagePickerResult(String datastr);
}
