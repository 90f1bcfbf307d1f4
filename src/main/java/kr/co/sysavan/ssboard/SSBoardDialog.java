/*
 * Shows a board web page in a full-screen translucent dialog. onCreate inflates the layout and
 * gives the web view the request config and a close callback. Both that callback and the back key
 * close the dialog through postDismiss, and every dismissal then reaches onDismiss, which tells
 * the config's result listener the board was closed.
 */
package kr.co.sysavan.ssboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public class SSBoardDialog extends Dialog implements DialogInterface.OnDismissListener {
	/**
	 * Bound to the looper of the thread that first loads this class, so posted dismissals run
	 * there after the current callback returns.
	 */
	private static Handler	gHandler = new Handler();
	SSBoardWebView mBoardWebView = null;
	SSBoardRequestConfig mConfig = null;
	boolean				mEnableBackButton = true;

	public SSBoardDialog(Context context, SSBoardRequestConfig config) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOnDismissListener(this);
		mConfig = config;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ssboard_dlg);
		mBoardWebView = findViewById(R.id.board_webview);
		mBoardWebView.setup(mConfig, new SSBoardWebView.CloseListener() {
			@Override
			public void onClose() {
				postDismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is always consumed, even while disabled, so Dialog's own back handling never
		// cancels this dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEnableBackButton) {
				postDismiss();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	void postDismiss() {
		gHandler.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mConfig != null && mConfig.mResultListener != null) {
			mConfig.mResultListener.onClose();
		}
	}

}
