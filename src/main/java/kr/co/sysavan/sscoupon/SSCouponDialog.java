/*
 * Shows a coupon web page in a full-screen translucent dialog. The web view's listener can close
 * it or switch the back key on and off, and any dismissal is reported to the config's result
 * listener through onDismiss.
 */
package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public class SSCouponDialog extends Dialog implements DialogInterface.OnDismissListener {
	private static Handler	gHandler = new Handler();
	SSCouponWebView mCouponWebView = null;
	SSCouponRequestConfig mConfig = null;
	boolean				mEnableBackButton = true;

	public SSCouponDialog(Context context, SSCouponRequestConfig config) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOnDismissListener(this);
		mConfig = config;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sscoupon_dlg);
		mCouponWebView = findViewById(R.id.coupon_webview);
		mCouponWebView.setup(mConfig, new SSCouponWebView.CouponListener() {
			@Override
			public void setBackEnabled(boolean enable) {
				// While this is false, back presses are swallowed without closing the dialog (see
				// onKeyDown).
				mEnableBackButton = enable;
			}
			
			@Override
			public void onClose() {
				postDismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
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
	
	/**
	 * Defers dismiss() through the shared static handler, so it runs only after the calling web
	 * view callback or key event has returned.
	 */
	public void postDismiss() {
		gHandler.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal because the constructor registers this dialog as its own dismiss
		// listener; replacing that listener elsewhere would stop the notification.
		if (mConfig != null && mConfig.mRegisterResultListener != null) {
			mConfig.mRegisterResultListener.onClose();
		}
	}

}
