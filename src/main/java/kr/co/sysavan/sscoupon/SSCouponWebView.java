package kr.co.sysavan.sscoupon;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.D;

public class SSCouponWebView extends RelativeLayout
{
	/**
	 * Runnables posted here run after shouldOverrideUrlLoading has returned instead of inside it.
	 */
	private static Handler handler = new Handler();

	private WebView webView = null;
	private RelativeLayout loadingFailPage = null;
	/**
	 * Set when a load is requested and cleared by the first finish or error; onPageFinished hides
	 * the failure panel only while it is still set.
	 */
	private boolean isLoading = false;
	private HashMap<String,String> extraHeaders = new HashMap<String, String>();
	/**
	 * Set by a history-clearing loadUrl and consumed by the next onPageFinished.
	 */
	private boolean pendingHistoryClear = false;
	private ProgressDialog progressDialog = null;
	CouponListener listener = null;
	SSCouponRegisterResultListener registerResultListener = null;
	private SSCouponCheckAlreadyUsedResultListener alreadyUsedChecker = null;

	public SSCouponWebView(Context context) {
		this(context, null);
	}
	
	public String getCurrentUrl()
	{
		return webView.getUrl();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		InputMethodManager imm;
		// The keyboard is hidden while this view still has its window token, before the WebView is
		// destroyed.
		imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		// Afterwards webView is null, so getCurrentUrl, loadUrl, goBack and setup must not be
		// called once the view has left its window.
		destroyWebView();
		super.onDetachedFromWindow();
	}

	public void setLoadingFailPageVisible(boolean visible) {
		loadingFailPage.setVisibility(visible ? VISIBLE : GONE);
	}
	
	public void setLoadingNowPageVisible(boolean visible) {
		findViewById(R.id.rl_loading_now).setVisibility( visible ? VISIBLE : GONE);
	}
	
	public SSCouponWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SSCouponWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The inflated layout supplies wv_main, rl_loading_now, rl_loading_failed and both
		// buttons; the failure panel starts hidden.
		View viewWebview = inflate(context, R.layout.sscoupon_webview, null);
		addView(viewWebview);

		webView = findViewById(R.id.wv_main);
		webView.setBackgroundColor(Color.BLACK);
		
		loadingFailPage = findViewById(R.id.rl_loading_failed);
		
		findViewById(R.id.btn_ok).setOnClickListener( new CouponOkClickListener(this) );
		findViewById(R.id.btn_retry).setOnClickListener(new CouponRetryClickListener(this) );
		
		setLoadingFailPageVisible(false);
	}
	
	public void setup( SSCouponRequestConfig couponRequest, CouponListener listener  )
	{
		// Each flag is on only for the text true in any letter case; a missing key or any other
		// text leaves it off.
		boolean allow_overview = "true".equalsIgnoreCase( couponRequest.get("overview") );
		boolean overwrite_useragent = "true".equalsIgnoreCase( couponRequest.get("overwriteuseragent") );
			
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CouponWebClient());
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadWithOverviewMode( allow_overview );
		webView.getSettings().setUseWideViewPort( allow_overview );
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVerticalFadingEdgeEnabled(false);
		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		if(overwrite_useragent)
		{
			webView.getSettings().setUserAgentString(SSCouponRequestConfig.USER_AGENT);
		}
		
		webView.requestFocus(FOCUS_DOWN);
		webView.setOnTouchListener(new CouponTouchListener(this));
		webView.setBackgroundColor(Color.DKGRAY);
		
		// resumeTimers acts on the timers of every WebView in the process, not only this one.
		webView.resumeTimers();
		
		this.listener = listener;
		registerResultListener = couponRequest.mRegisterResultListener;
		alreadyUsedChecker = couponRequest.mCheckAlreadyUsedResultListener;
		// The start URL is the config's url, a question mark, then the generated parameters;
		// history is cleared so the back list starts here.
		this.loadUrl( couponRequest.get("url") + "?"+ couponRequest.makeURLParameters(getContext()), true );
	}

	public void goBack()
	{
		// The loading overlay is raised before going back and lowered again by onPageFinished.
		isLoading = true;
		setLoadingNowPageVisible(isLoading);
		webView.goBack();
	}
	
	public synchronized void destroyWebView()
	{
		// The null check makes repeated calls harmless.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}
	
	public void loadUrl(String url, boolean clear_history)
	{
		// History is cleared now and again when the page finishes, because the page being left is
		// still pushed onto the back list during this load.
		if (clear_history)
		{
			webView.clearHistory();
			pendingHistoryClear = true;
		}
		
		isLoading = true;
		setLoadingNowPageVisible(isLoading);
		if(isBlank(url) == false && url.equals(webView.getUrl()))
		{
			url = webView.getUrl();
		}
		webView.loadUrl(url, extraHeaders);
	}
	
	public class CouponWebClient extends WebViewClient
	{
		/**
		 * The empty start values make the first intercepted URL always count as new, since a
		 * lastLoadTime of 0 is long past.
		 */
		private long lastLoadTime = 0;
		private String lastUrl = "";
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			D.info("webclient", "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());

			// Clearing isLoading here means a following onPageFinished leaves the failure panel
			// shown while still hiding the loading overlay.
			isLoading = false;
			setLoadingFailPageVisible(true);
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			
			D.debug("webclient", "onPageFinished url: " + url );
			
			CookieSyncManager.getInstance().sync();
			
			if (isLoading)
			{
				isLoading = false;
				setLoadingFailPageVisible(false);
			}

			// The second clear removes the page that was current before a history-clearing load.
			if (pendingHistoryClear)
			{
				view.clearHistory();
			}

			pendingHistoryClear = false;

			setLoadingNowPageVisible(false);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			D.debug("webclient", "onPageStarted url: " + url + " " + favicon);
			setLoadingNowPageVisible(true);
		}
		
		String getQueryParam(Uri url, String key)
		{
			// A missing parameter comes back as an empty string, so callers compare without a null
			// check.
			String s = url.getQueryParameter( key );
			return s == null ? "" : s;
		}
		
		protected void processCommand(String url)
		{
			Uri uri = Uri.parse(url);
			if( CouponUtils.debug )
			{
				D.debug("webclient", "processCouponCommand " + " host: " + uri.getHost() + " query: "+ uri.getQuery() );
				Toast.makeText(getContext(), ""+uri.getQuery(), Toast.LENGTH_SHORT).show();
			}

			// Actions match ignoring case; an unknown or missing action does nothing.
			String action = getQueryParam(uri,"action");
			
			if( action.equalsIgnoreCase("register") )
			{
				String status = getQueryParam(uri,"status");
				String next_url = getQueryParam(uri,"next_url");
				String item_id = getQueryParam(uri,"item_id");
				String coupon_code = getQueryParam(uri,"coupon_code");

				// All four values are passed even when empty; the registration runs later on the
				// handler.
				handler.post( new CouponRegisterRunnable(SSCouponWebView.this, status, coupon_code, item_id, next_url)  );
			}
			else if( action.equalsIgnoreCase("close") )
			{
				if( listener != null ) listener.onClose(); 
			}
			else if( action.equalsIgnoreCase("set") )
			{
				String enableBackButton = getQueryParam(uri,"enable_backbutton");
				String next_url = getQueryParam(uri,"load_url");
				
				// The back button is enabled unless enable_backbutton is exactly false in any
				// case, so a missing value enables it.
				if( listener != null ) listener.setBackEnabled( !"false".equalsIgnoreCase(enableBackButton) ); 
				// A blank load_url only changes the back button setting; otherwise the load is
				// posted to the handler.
				if( isBlank(next_url) == false ){
					handler.post( new CouponLoadUrlRunnable(SSCouponWebView.this, next_url) );	
				}
			}
			else if( action.equalsIgnoreCase("check_alreadyused") )
			{
				String coupon_code = getQueryParam(uri,"coupon_code");
				String item_id = getQueryParam(uri,"item_id");
				String yes_next_url = getQueryParam(uri,"yes_next_url");
				String no_next_url = getQueryParam(uri,"no_next_url");
				
				// hasCoupon is always evaluated, even when the checker then handles the request.
				boolean usedCoupon = CouponUtils.hasCoupon(coupon_code);
				if( CouponUtils.debug ) Toast.makeText(getContext(), "hasCoupon : " + usedCoupon, Toast.LENGTH_SHORT).show();
				// The checker gets the first say; with no checker, or when it returns false, the
				// coupon lookup picks yes_next_url or no_next_url, and a missing one reaches
				// loadUrl as an empty string.
				boolean handled = alreadyUsedChecker != null ? alreadyUsedChecker.handle( SSCouponWebView.this, coupon_code, item_id, yes_next_url, no_next_url ) : false;
				if( handled == false ){
					if( usedCoupon )
						loadUrl( yes_next_url, false );
					else
						loadUrl( no_next_url, false );
				}
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Example: the same URL at 1000 ms and again at 2500 ms gives 2500 < 3000, a repeat;
			// lastLoadTime then moves to 2500, so a third copy at 4000 ms is a repeat too.
			long curTime = System.currentTimeMillis();
			// the same URL again within two seconds is loaded without command handling
			boolean not_duplicated = ! url.equalsIgnoreCase(lastUrl) || curTime >= lastLoadTime + 2000;
			lastLoadTime = curTime;
			lastUrl = url;
			if(not_duplicated)
			{
				D.info("webclient", "urlLoading: " + url);
				if (url.startsWith("sscoupon://"))
				{
					processCommand(url);
				}
				else
				{
					loadUrl(url, false);
				}
			}
			else
			{
				loadUrl(url, false);
			}
			
			CookieSyncManager.getInstance().sync();
			
			// Returning true stops the WebView loading the URL itself, since loadUrl has already
			// done so or a command took its place.
			return true;
		}
	}
	
	/**
	 * Called by processCommand for the close action and for the set action's back-button state.
	 */
	public interface CouponListener {
		public void onClose();
		public void setBackEnabled(boolean enabled);
	}

	public static boolean isBlank(String s)
	{
		// True for null and for text of only whitespace, such as two spaces.
		return s == null || s != null && s.trim().length() == 0;
	}
}
