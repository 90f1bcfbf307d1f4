/*
 * Shares the game through KakaoTalk and KakaoStory links and reads app data back from a launch
 * URI. addMetaData builds up a per-OS metadata list; openAppLink copies it with the app data key
 * and value appended to each executeurl, and records that key in SSGameProperty so
 * checkAppLaunchData can later pick the matching query parameter out of a launch URI.
 * openAppLinkWithMsgBox packs its arguments into a Message for the shared Handler, and
 * openAppLinkWithMsgBoxInternal shows a confirmation dialog whose positive button gets a
 * KakaoLinkDialogListener. The link, install and story methods read mAct, so setActivity must come
 * first.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.util.StringUtil;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.KakaoLink;
import kr.co.sysavan.ssgamelib.StoryLink;

public class SSGameKakaoLink {
	public interface SSGameKakaoLinkQueueMessage extends CommonGLQueueMessage {
		
	}
	static Handler mHandler = new KakaoLinkHandler();

	private static Activity mAct = null;	
	/**
	 * addMetaData appends without checking for an existing entry, so the same OS added twice
	 * appears twice in every link.
	 */
	private static ArrayList<Map<String, String>> mMetaInfoArray = new ArrayList<Map<String, String>>();	
	private static Map<String, Object> mStoryUrlInfoAndroid = new Hashtable<String, Object>(1);
	
	  /**
	   * Preference key under which the app data key of the last app link is stored.
	   */
	  private static final String LatestAppDataKey = "ssgamekakaolink_appdata";

	/**
	 * OS 별 링크메타정보를 배열에 추가함.
	 */
	public static void addMetaData(String os, String devicetype, String installurl, String executeurl) {
		Map<String, String> metadata = new Hashtable<String, String>(1);
		metadata.put("os", os);
		metadata.put("devicetype", devicetype);
		metadata.put("installurl", installurl);
		metadata.put("executeurl", executeurl);
		mMetaInfoArray.add(metadata);
	}

	/**
	 * 설치가능여부 리턴
	 */
	public static boolean getIsInstalled() {
		KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());
		return link.isAvailableIntent();
	}

	/**
	 * 스토리설치가능여부 리턴
	 */
	public static boolean getIsStoryInstalled() {
		StoryLink link = StoryLink.getLink(mAct.getApplicationContext());
		return link.isAvailableIntent();
	}
	

	/**
	 * 카카오스토리에 붙여넣을 ULR 정보 정의 <- 안드로이드용
	 */
	public static void setStoryUrlInfo(String title, String desc, String imageurl, String applicationName) {
		mStoryUrlInfoAndroid.clear();
		mStoryUrlInfoAndroid.put("title", title);
		mStoryUrlInfoAndroid.put("desc", desc);
		// The image URL is stored as a one-element String array, not as a plain string.
		String[] imageurlList = new String[] {imageurl};
		mStoryUrlInfoAndroid.put("imageurl", imageurlList);
		mStoryUrlInfoAndroid.put("type", applicationName);
	}
	/**
	 * 카카오스토리를 링크하는 함수 - Unity에서 호출될 함수임. 
	 */
	public static void openStoryLink(String post, String appName) {		
	  StoryLink link = StoryLink.getLink(mAct.getApplicationContext());
      // When KakaoStory cannot take the intent the call returns without any notice, and a
      // NameNotFoundException from the version lookup is swallowed the same way.
      if (!link.isAvailableIntent()) {
    	  return;
      }
	  
	  try {
		String appId = mAct.getPackageName();
		String appVer = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName;
		
	    link.openKakaoLink(
	    		mAct, 
	    		post, 
	    		appId, 
	    		appVer, 
	    		appName, 
	    		"UTF-8", mStoryUrlInfoAndroid);
    
	  } catch (PackageManager.NameNotFoundException e) {
		  
	  }
	}

	/**
	 * 실행 URI에서 마지막에 사용한 앱데이터 키의 값을 읽어둠.
	 */
	 public static void checkAppLaunchData(String uri) {  
	    // An empty uri returns before anything changes, so mAppLaunchData keeps its earlier value;
	    // an empty stored key instead resets it to "".
	    if (StringUtil.isEmpty(uri)) {
	    	return;
	    }

	    Uri parsedUri = Uri.parse(uri);

	    String applinkDataKey =  SSGameProperty.getString(LatestAppDataKey, ""); // 마지막에 사용한 값을 가져옴.

	    if (StringUtil.isEmpty(applinkDataKey)) {
	      mAppLaunchData = "";
	      return;
	    }

	    // getQueryParameter yields null when the URI lacks that parameter, so getAppLaunchData can
	    // return null after this.
	    mAppLaunchData = parsedUri.getQueryParameter(applinkDataKey);
	}
	
	static private String mAppLaunchData = "";
	static public String getAppLaunchData() {
		return mAppLaunchData;
	}
	
	static public void clearAppLaunchData() {
	    // preference 에 기록한 값을 제거함.
	    SSGameProperty.setString(LatestAppDataKey, "");	
	    // 현재 세션이 가지는 값도 제거. 
	    mAppLaunchData = "";
	}

	/**
	 * 메타정보를 얻음. - 이때, appvalue 가 있으면 써넣어줘서 반환해줌.
	 */
	private static ArrayList<Map<String, String>> getMetaDataWithAppData(String appkey, String appvalue) {

		// appkey와 preference 적당한 키값 이용하여 마지막값 저장
		SSGameProperty.setString(LatestAppDataKey, appkey);
		
		// appkey가 공백이면 그냥 메타정보 가공용. 그냥 리턴
		if (StringUtil.isEmpty(appkey)) return mMetaInfoArray;
		
		// 메타정보 리스트가 빈상태면 그냥 리턴
		if (mMetaInfoArray.isEmpty()) return mMetaInfoArray;

		// Both early returns hand back the shared mMetaInfoArray itself, while this path builds
		// new maps so the stored executeurl values stay unchanged across calls.
		ArrayList<Map<String, String>> metaInfoWithAppData = new ArrayList<Map<String, String>>();
		// execute url 에 정보를 실어서 넣어줌.
		for (Map<String, String> item : mMetaInfoArray) {
			Map<String, String> metadata = new Hashtable<String, String>(1);
			metadata.put("os", item.get("os"));
			metadata.put("devicetype", item.get("devicetype"));
			metadata.put("installurl", item.get("installurl"));
			// 원래값으로부터 분리해서 param 를 붙이게 만든다. 
			String executeurl = item.get("executeurl");
			// Key and value are percent-encoded and joined with & when executeurl already has a
			// query, else with ?: key stage and value "a b" add "?stage=a%20b" to a URL without ?,
			// or "&stage=a%20b" to one that has it.
			executeurl += (executeurl.contains("?") ? "&" : "?") + Uri.encode(appkey) + "=" + Uri.encode(appvalue);
			metadata.put("executeurl", executeurl);
			metaInfoWithAppData.add(metadata);
		}

		return metaInfoWithAppData;
	}
	
	/**
	 * 카카오톡을 링크하는 함수 - Unity에서 호출하는 함수임. 
	 */
	public static void openAppLink(String appid, String message, String appkey, String appvalue) {
		KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());
		if (!link.isAvailableIntent()) {
			return;
		}
		
		// The app key is written to preferences here, after the availability check and before the
		// package lookup, so an empty appkey makes a later checkAppLaunchData clear the launch
		// data even if opening the link then fails.
		ArrayList<Map<String, String>> metaInfoArray = getMetaDataWithAppData(appkey, appvalue);
		try {
			String appId = mAct.getPackageName();
			String appVer = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName;
		    
			link.openKakaoAppLink(mAct, "http://link.kakao.com", message, appId, appVer, appid, "UTF-8", metaInfoArray);
		    
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
	 }		
	
	
	enum KakaoLinkAction{
		OpenAppLink,
		OpenAppLinkWithMsgBox
	}
	
	public static void openAppLinkWithMsgBox(String appid, String message, String appkey, String appvalue, 
			String msgboxtitle,
			String msgboxmessage,
			String msgbox_okbutton,
			String msgbox_cancelbutton) {

        Message msg = new Message();
        // The what code is the enum ordinal, 1 for OpenAppLinkWithMsgBox, so reordering
        // KakaoLinkAction changes the value the handler receives.
        msg.what = KakaoLinkAction.OpenAppLinkWithMsgBox.ordinal();

        Bundle bundle = new Bundle();
        bundle.putString("appId", appid);
        bundle.putString("msg", message);
        bundle.putString("appDataKey", appkey);
        bundle.putString("appDataVal", appvalue);        
        bundle.putString("msgBoxTitle", msgboxtitle);
        bundle.putString("msgBoxMsg", msgboxmessage);
        bundle.putString("msgBoxOkBtn", msgbox_okbutton);
        bundle.putString("msgBoxCancelBtn", msgbox_cancelbutton);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

	}

	/**
	 * 확인 메시지박스를 띄운 뒤 카카오톡을 링크하는 함수.
	 */
	static void openAppLinkWithMsgBoxInternal(
			String appid, String message, String appkey, String appvalue, 
			String msgboxtitle,
			String msgboxmessage,
			String msgbox_okbutton,
			String msgbox_cancelbutton) {
    		KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());
    		// Without an available KakaoTalk intent no dialog is shown; otherwise the negative
    		// button has no listener and only dismisses, and just the positive button goes on to
    		// KakaoLinkDialogListener with the link arguments.
    		if (!link.isAvailableIntent()) {
    			return;
    		} 
			KakaoLinkDialogListener listener = new KakaoLinkDialogListener(appid, message, appkey, appvalue);
			AlertDialog.Builder builder = new AlertDialog.Builder(mAct)
			.setTitle(msgboxtitle)
			.setMessage(msgboxmessage)
			.setPositiveButton(msgbox_okbutton, listener)
			.setNegativeButton(msgbox_cancelbutton, null);
			builder.show();	
	}

	
	public static void setActivity(Activity activity) {
		mAct = activity;
	}
	
}
