/*
 * Keeps the app's registered coupons in an in-memory map keyed by normalized coupon number. The
 * map is backed by encrypted entries in private SharedPreferences and, when a folder name is
 * given, by one encrypted file per coupon in a shared external folder. initialize must run first:
 * it sets the preferences, the folder, the app id and a key from SSUDID.getSSUDID, then calls
 * syncCoupons. syncCoupons rebuilds the map from both stores and copies coupons found only in
 * preferences into the folder. Every lookup and launcher syncs first, and addCoupon writes a
 * coupon to both stores.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSSharedAppContext;
import kr.co.sysavan.sspatcher.SSUDID;

import org.json.JSONException;
import org.json.JSONObject;

public class SSCouponManager {
	public static boolean DEBUG = false;
	static SSSharedAppContext gAppContext = SSSharedAppContext.sharedInstance();
	private static final String PREF_NAME = "sscoupondb";
	private static SharedPreferences gPref = null;
	private static final String TAG = "sscoupon";
	private static final String PREF_KEY_PREFIX = "sscpn1_";
	private static final String COUPON_SAVE_BASE_PATH = "sysavan/.sscoupon";
	private static File gExternalCouponFolderPath = null;
	/**
	 * Cache keyed as PREF_KEY_PREFIX plus the normalized number, the same string used as
	 * preference key and file name.
	 */
	private static final ConcurrentHashMap<String,SSCoupon> gKey2Coupon = new ConcurrentHashMap<String, SSCoupon>();
	static String gAppID = null;
	private static String gCryptoKey = null;
	/**
	 * Starts true so the first syncCoupons always loads; after that, a reload happens only while
	 * the external folder is still pending.
	 */
	private static boolean gNeedSyncCoupon = true;
	/**
	 * Set when an external folder is configured and cleared once that folder has been read, so a
	 * sync that ran while storage was unavailable is repeated once it becomes available.
	 */
	private static boolean gNeedSyncCouponWhenExternalStorageAvailable = false;
	
	public static void initialize(Context context, String appid, String externalFolderName) {
		SSSharedAppContext.initialize(context);
		gPref = gAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (externalFolderName != null) {
			gExternalCouponFolderPath = SSFileHelper.getSharedExternalFile(SSFileHelper.safeMergePath(COUPON_SAVE_BASE_PATH, externalFolderName));
			gNeedSyncCouponWhenExternalStorageAvailable = true;
		}
		gAppID = appid;
		gCryptoKey = SSUDID.getSSUDID(context);
		syncCoupons();
	}
	
	private static String convertSafeCouponCode(String couponCode) {
		// Strips whitespace and hyphens and upper-cases the rest, so "ab-12 cd" becomes "AB12CD";
		// null becomes "".
		return couponCode == null ? "" : couponCode.replaceAll("\\s", "").replace("-", "").toUpperCase(Locale.US);
	}
	
	@SuppressWarnings("deprecation")
	public synchronized static void syncCoupons() {
		if (gNeedSyncCoupon || (gNeedSyncCouponWhenExternalStorageAvailable && SSFileHelper.checkSharedExternalStorageAvailable())) {
			gNeedSyncCoupon = false;
			// The map is rebuilt from scratch on each pass that gets past the check above.
			gKey2Coupon.clear();
			
			// Collects the preference coupons; entries also found as files are removed below, so
			// what remains exists only in preferences.
			HashMap<String,SSCoupon> tmpKey2Coupon = new HashMap<String, SSCoupon>();
			
			@SuppressWarnings("unchecked")
			Set<String> pref_keys = new HashSet<String>(gPref.getAll().keySet());
			for (String pref_key : pref_keys) {
				if (pref_key.startsWith(PREF_KEY_PREFIX)) {
					String data = gPref.getString(pref_key, null);
					if (data != null) {
						try {
							// A failed decryption leaves the text as it is; a parse or constructor
							// failure only logs and skips that entry.
							JSONObject jobj = new JSONObject(decode(data));
							SSCoupon cpn = new SSCoupon(jobj);
							// Coupons lacking an item id or number are dropped, and the key is
							// rebuilt from the stored number rather than taken from pref_key.
							if (!TextUtils.isEmpty(cpn.itemID) && !TextUtils.isEmpty(cpn.couponNumber)) {
								String key = PREF_KEY_PREFIX + convertSafeCouponCode(cpn.couponNumber);
								gKey2Coupon.put(key, cpn);
								tmpKey2Coupon.put(key, cpn);
							}
						} catch (Exception e) {
							SSLog.e(TAG, "", e);
						}
					}
				}
			}
			
			if (gExternalCouponFolderPath != null && SSFileHelper.checkSharedExternalStorageAvailable()) {
				// Cleared before the write-back loop, so the syncCoupons call inside addCoupon
				// finds nothing to do and does not recurse.
				gNeedSyncCouponWhenExternalStorageAvailable = false;
				File[] files = gExternalCouponFolderPath.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.canRead() && file.isFile()) {
							try {
								// Files of 1 MiB or more are ignored. decodeStored throws on a
								// failed decryption, so such a file is logged and skipped.
								if (file.length() < 1024 * 1024) {
									String data = SSFileHelper.readTextFromFile(file);
									JSONObject jobj = new JSONObject(decodeStored(data));
									SSCoupon cpn = new SSCoupon(jobj);
									if (!TextUtils.isEmpty(cpn.itemID) && !TextUtils.isEmpty(cpn.couponNumber)) {
										String key = PREF_KEY_PREFIX + convertSafeCouponCode(cpn.couponNumber);
										// Preference data wins when a coupon exists in both
										// stores.
										if (!gKey2Coupon.containsKey(key)) {
											gKey2Coupon.put(key, cpn);
										}
										tmpKey2Coupon.remove(key);
									}
								}
							} catch (Exception e) {
								SSLog.e(TAG, "", e);
							}
						}
					}
				}
				
				// Copies preference-only coupons into the folder; addCoupon also rewrites their
				// preference entry.
				for (SSCoupon onlyInLocal : tmpKey2Coupon.values()) {
					addCoupon(onlyInLocal);
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	synchronized static void addCoupon(SSCoupon coupon) {
		// Loads the stores first, so the put below lands in a map that is already built.
		syncCoupons();
		
		if (coupon != null) {
			// Normalization turns a null number into "", so such a coupon is stored under the bare
			// prefix.
			final String key = PREF_KEY_PREFIX + convertSafeCouponCode(coupon.couponNumber);
			gKey2Coupon.put(key, coupon);
			// The same encrypted text goes to the preference entry and, when the folder is usable,
			// to a file named after the key.
			final String encryptedData = encode(coupon.toString());
			SharedPreferences.Editor edit = gPref.edit();
			edit.putString(key, encryptedData);
			// commit writes synchronously and returns only after the preference file is saved.
			edit.commit();
			
			if (gExternalCouponFolderPath != null && SSFileHelper.checkSharedExternalStorageAvailable()) {
				if (!gExternalCouponFolderPath.exists()) {
					gExternalCouponFolderPath.mkdirs();
				}
				try {
					File file = new File(gExternalCouponFolderPath, key);
					SSFileHelper.writeTextToFile(file, encryptedData);
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		}
	}
	
	/** 주어진 쿠폰 번호에 해당하는 쿠폰을 반환합니다. 없으면 null을 반환합니다. */
	public synchronized static SSCoupon getCoupon(String cpnnum) {
		syncCoupons();
		final String key = PREF_KEY_PREFIX + convertSafeCouponCode(cpnnum);
		// Lookups are normalized too, so "ab-12 cd" finds a coupon registered as "AB12CD".
		return gKey2Coupon.get(key);
	}
	
	/** 쿠폰을 등록한 후 이 함수를 호출하면 해당 쿠폰이 있는지 여부를 반환합니다. */
	public synchronized static boolean hasCoupon(String cpnnum) {
		return getCoupon(cpnnum) != null;
	}
	
	/** 쿠폰의 리스트를 반환합니다. */
	public synchronized static List<SSCoupon> getCoupons() {
		syncCoupons();
		// A fresh list, so callers can change it without touching the cache; its order follows the
		// hash map.
		ArrayList<SSCoupon> ret = new ArrayList<SSCoupon>(gKey2Coupon.values());
		return ret;
	}
	
	/** SSCoupon의 인스턴스 입니다. 쿠폰의 아이디와 번호를 가지고 있습니다. */
	public static class SSCoupon {
		private final String COUPONCODE = "coupon_code";
		private final String ITEMID = "item_id";
		private final String ADDEDTIME = "addedtime";
		/** 쿠폰 번호 입니다. */
		public final String couponNumber;
		/** 쿠폰에 해당하는 아이템의 id 입니다. */
		public final String itemID;
		/** 쿠폰이 등록된 시간입니다. */
		public final long addedTime;
		
		/** @hide */
		public SSCoupon(String couponNumber, String itemID, long addedTime) {
			this.couponNumber = convertSafeCouponCode(couponNumber);
			this.itemID = itemID;
			this.addedTime = addedTime;
		}
		
		/** @hide */
		public SSCoupon(JSONObject obj) throws JSONException {
			// getString and getLong throw JSONException when a field is missing; syncCoupons
			// catches it and skips the entry.
			couponNumber = convertSafeCouponCode(obj.getString(COUPONCODE));
			itemID = obj.getString(ITEMID);
			addedTime = obj.getLong(ADDEDTIME);
		}
		
		/** @hide */
		public String toString() {
			JSONObject obj = new JSONObject();
			try {
				obj.put(COUPONCODE, convertSafeCouponCode(couponNumber));
				obj.put(ITEMID, itemID);
				obj.put(ADDEDTIME, addedTime);
			} catch (JSONException e) {
			}
			return obj.toString();
		}
	}
	
	/**
	 * Falls back to the plain text when there is no key or when encryption throws.
	 */
	private static String encode(String txt) {
		String ret = txt;
		if (gCryptoKey != null) {
			try {
				ret = SimpleCrypto.encrypt(gCryptoKey, txt);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return ret;
	}
	
	/**
	 * Unlike decode, lets decryption errors reach the caller.
	 */
	private static String decodeStored(String txt) throws Exception {
		if (gCryptoKey != null) {
			return SimpleCrypto.decrypt(gCryptoKey, txt);
		}
		return txt;
	}
	
	private static String decode(String txt) {
		String ret = txt;
		if (gCryptoKey != null) {
			try {
				ret = SimpleCrypto.decrypt(gCryptoKey, txt);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return ret;
	}
	
	
	public static void startSSCouponActivity(Activity act, int requestCode, SSCouponRequestConfig config) {
		syncCoupons();
		Intent intent = new Intent(act, SSCouponActivity.class);
		intent.putExtra("config", config.toJSONString());
		// The activity receives the config as a JSON string under the "config" extra, and its
		// result comes back to act with requestCode.
		act.startActivityForResult(intent, requestCode);
	}
	
	public static SSCouponDialog startSSCouponDialog(Context context, SSCouponRequestConfig config) {
		syncCoupons();
		SSCouponDialog dlg = new SSCouponDialog(context, config);
		dlg.show();
		return dlg;
	}
	
	public static SSCouponRequestConfig getCouponRequestConfigFromIntent(Intent intent) {
		syncCoupons();
		SSCouponRequestConfig ret = null;
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String act = uri.getQueryParameter("act");
				// Only a URI whose query has act=coupon, ignoring case, yields a config; otherwise
				// null is returned.
				if (act != null && "coupon".equalsIgnoreCase(act)) {
					ret = new SSCouponRequestConfig();
					ret.put(uri);
				}
			}
		}
		return ret;
	}
}
