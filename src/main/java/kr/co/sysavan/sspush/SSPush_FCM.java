/*
 * Registers the device with Firebase Cloud Messaging and keeps its topic subscriptions in line
 * with locale, time zone, consent and purchase state. registerWithCallback checks Play Services
 * and then fetches the instance token, adding a purchase listener first when the user has agreed.
 * registerDevice recomputes the wanted topics and diffs them against the comma-joined list stored
 * under fcm_registered_topics, issuing only the needed subscribe and unsubscribe calls. It then
 * updates the consent user property and decides whether to resend the device token.
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import kr.co.sysavan.sspatcher.D;
import kr.co.sysavan.sspatcher.PurchaseStatus;

public class SSPush_FCM extends Activity implements PushRegistrationHandler
{
	final static String logTag = SSPushHelper.TAG + "_Google";

	private PurchaseStatus.Listener callback = new LibraryCallback(this);

	private void updateAgreedProperty(Context context)
	{
		String sspush_agreed = SSPushHelper.isUserAgreed(context) ? "true" : "false";

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		firebaseAnalytics.setUserProperty("sspush_agreed", sspush_agreed);
	}

	private void syncTopics(Context context)
	{
		Locale currentLocale = Locale.getDefault();
		if (currentLocale == null)
		{
			currentLocale = context.getResources().getConfiguration().locale;
		}

		TreeSet<String> targetTopicSet = new TreeSet<String>();

		TimeZone tz = TimeZone.getDefault();

		final String langLower = currentLocale.getLanguage().toLowerCase(Locale.US);
		String lang;
		// Maps the legacy Java codes iw and in to he and id, so topic names use one spelling.
		if("iw".equals(langLower))
			lang = "he";
		else if("in".equals(langLower))
			lang = "id";
		else
			lang = langLower;
		String country = currentLocale.getCountry().toUpperCase(Locale.US);

		// Raw offset in whole hours, truncated toward zero: UTC+9 gives ss_tz_9, while UTC-3:30
		// (-12600000 ms) gives ss_tz_-3; daylight saving is ignored.
		targetTopicSet.add(String.format(Locale.US, "ss_tz_%d", (tz.getRawOffset()/1000/3600)));
		targetTopicSet.add(String.format(Locale.US, "ss_lang_%s", lang));

		// 기본 토픽 언어 subset
		if (!"zh,ko,de,ru,ms,es,en,vi,pt,ar,hi,id,ja,th,nl,fr,it,el".contains(lang))
		{
			targetTopicSet.add("ss_lang_etc");
		}
		if("zh,ko,ja".contains(lang))
		{
			targetTopicSet.add("ss_lang_cjk");
		}
		if("en,zh,es,pt".contains(lang))
		{
			targetTopicSet.add(String.format(Locale.US, "ss_lang_%s-%s", lang, country));
		}
		if("zh".equals(lang))
		{
			// Simplified Chinese goes to CN and SG devices; every other zh country, such as TW or
			// HK, gets the Traditional topic.
			if(country.equals("CN") || country.equals("SG"))
			{
				targetTopicSet.add("ss_lang_zh-Hans");
			}
			else
			{
				targetTopicSet.add("ss_lang_zh-Hant");
			}
		}
		targetTopicSet.add(String.format(Locale.US, "ss_country_%s", country));

		// 기본 토픽 국가 subset
		if (!"TW,KR,DE,RU,MY,MX,US,VN,BR,ES,AE,GB,IN,ID,JP,CN,TH,HK,NL,FR,IT,GR".contains(country))
		{
			targetTopicSet.add("ss_country_etc");
		}

		if(SSPushHelper.isUserAgreed(context))
		{
			targetTopicSet.add("ss_appid_" + context.getPackageName());
		}

		if(PurchaseStatus.isPaidUser(context)) {
			targetTopicSet.add("ss_paid_user");
		}

		Log.i(logTag, "Topics for FCM : " + TextUtils.join(",", targetTopicSet));

		// Empty strings from splitting an empty or trailing-comma value are dropped, so they are
		// never unsubscribed.
		String currentTopics = PreferenceStore.getString(context, "fcm_registered_topics");
		String[] currentTopicArray = currentTopics.split(",");
		HashSet<String> currentTopicSet = new HashSet<String>(Arrays.asList(currentTopicArray));
		currentTopicSet.removeAll(Arrays.asList("", null));

		// Only the difference is sent: stored topics no longer wanted are unsubscribed and new
		// ones subscribed, so a topic present in both sets causes no call.
		HashSet<String> unsubscribeSet = new HashSet<String>(currentTopicSet);
		unsubscribeSet.removeAll(targetTopicSet);

		HashSet<String> subscribeSet = new HashSet<String>(targetTopicSet);
		subscribeSet.removeAll(currentTopicSet);

		final Object lock = new Object();
		for(String topic : unsubscribeSet)
		{
			// Each topic is tried on its own, so an exception for one is logged and the remaining
			// topics still proceed.
			try
			{
				FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new UnsubscribeListener(this, topic, lock, context));
			}
			catch (Exception e)
			{
				Log.e(logTag, "", e);
			}
		}

		for(String topic : subscribeSet)
		{
			try
			{
				FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new SubscribeListener(this, topic, lock, context));
			}
			catch (Exception e)
			{
				Log.e(logTag, "", e);
			}
		}
	}

	/**
	 * Checks whether Google Play Services is available on the device.
	 */
	private static boolean isPlayServicesAvailable(Context context) {
		// Check that Google Play services is available
		int resultCode = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(context);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode)
			return true;
		return false;
	}

	/**
	 * {@code FirebaseInstanceId} 로부터 현재 기기의 instance ID 를 요청한다.
	 *
	 * @param context
	 *            현재 프로세스의 {@code android.content.Context} 객체
	 */
	final synchronized void fetchInstanceToken(final Context context)
	{
		// The synchronized modifier only guards issuing the request; the result arrives later in
		// InstanceTokenListener.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new InstanceTokenListener(this, context));

	}

	public void registerDevice(Context context)
	{
		syncTopics(context);
		updateAgreedProperty(context);

		// The counter defaults to -1, so the first call stores 0 and, since 0 % 10 is 0, marks the
		// token dirty; after that every tenth call (10, 20, ...) does the same.
		int count = PreferenceStore.getInt(context, "register_cnt2", -1) + 1;
		PreferenceStore.putInt(context, "register_cnt2", count);

		if(count % 10 == 0)
		{
			PreferenceStore.putBoolean(context, "dirty", true);
		}

		if(PreferenceStore.getBoolean(context, "dirty", false))
		{
			TokenSender.sendDeviceToken(context, "fcm", "fcm_device_token");
		}
	}

	public void registerIfPlayServices(Context context)
	{
		if (isPlayServicesAvailable(context)) {
			fetchInstanceToken(context);
		} else {
			Log.i(logTag, "No valid Google Play Services APK found.");
		}
	}

	@Override
	public void registerWithCallback(Context context, RegistrationCallback cb)
	{
		Context ctx = context.getApplicationContext();
		SSPushHelper.setComponentEnabled(ctx, SSPush_FCM.class.getName());

		if(!isPlayServicesAvailable(ctx))
		{
			D.error(logTag, "Google Play Service not available");
			return;
		}

		// Both branches reach fetchInstanceToken when Play Services are present; only the agreed
		// path also registers the purchase-status listener first.
		if(SSPushHelper.isUserAgreed(ctx))
		{
			PurchaseStatus.addListener(callback);
			registerForPush(ctx);
		}
		else
		{
			registerIfPlayServices(ctx);
		}
	}

	@Override
	public void registerForPush(Context context) {
		if(isPlayServicesAvailable(context))
		{
			fetchInstanceToken(context);
		}
		else
		{
			Log.i(logTag, "No valid Google Play Services APK found.");
		}
	}
}
