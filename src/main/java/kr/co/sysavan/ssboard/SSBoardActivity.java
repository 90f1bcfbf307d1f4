/*
 * Builds the board screen: it reads a JSON configuration from the launching intent, then hands it
 * to the layout's SSBoardWebView along with a close listener bound to this activity.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSBoardActivity extends Activity{
	SSBoardWebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.ssboard_dlg);
		
		SSBoardRequestConfig v = new SSBoardRequestConfig();
		// If the config extra is missing or is not valid JSON, the error is logged and setup still
		// runs with nothing put into the config.
		try {
			v.put( new JSONObject(getIntent().getStringExtra("config") ));
		} catch (Exception e) {
			Log.e("ssboard","",e);
		}

		webView = findViewById(R.id.board_webview);
		webView.setup(v, new BoardCloseListener(this));
	}
}
