package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * 카카오스토리 링크. 글과 URL 정보를 storylink:// URI 에 실어 카카오스토리를 연다.
 */
public class StoryLink extends KakaoLink {
	StoryLink(Context context) {
		super(context, "storylink://posting");
	}

	public static StoryLink getLink(Context context) {
		return new StoryLink(context);
	}

	public void openKakaoLink(Activity activity, String post, String appId, String appVer, String appName,
			String encoding, Map<String, Object> urlInfo) {
		// A null post or app field goes out as an empty value.
		open(activity, encoding, "post", post, "appid", appId, "appver", appVer, "appname", appName,
				"urlinfo", new JSONObject(urlInfo).toString());
	}
}
