/*
 * Builds the coupon screen: it reads a JSON configuration from the launching intent, then hands it
 * to the layout's SSCouponWebView along with a listener bound to this activity.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSCouponActivity extends Activity{
	SSCouponWebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.sscoupon_dlg);
		
		SSCouponRequestConfig v = new SSCouponRequestConfig();
		// If the config extra is missing or is not valid JSON, the error is logged and setup still
		// runs with nothing put into the config.
		try {
			v.put( new JSONObject(getIntent().getStringExtra("config") ));
		} catch (Exception e) {
			Log.e("sscoupon","",e);
		}

		webView = findViewById(R.id.coupon_webview);
		webView.setup(v, new CouponCloseListener(this));
				
	}

}
