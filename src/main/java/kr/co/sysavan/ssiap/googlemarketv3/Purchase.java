/*
 * Parses one purchase's JSON once, in the constructor, into fields that the getters return
 * unchanged. The raw JSON and the signature are kept exactly as given, so getOriginalJson and
 * getSignature can be used to check the purchase. Missing keys become empty strings or zero, and
 * only text that is not a JSON object makes the constructor throw.
 */
package kr.co.sysavan.ssiap.googlemarketv3;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase: the billing service's signed purchase data (JSON) and its signature. */
public class Purchase
{
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Only this parse can throw. Every field read below uses an opt getter, so an absent key
        // gives "" for strings and 0 for numbers.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken", giving "" if neither key exists.
        // For example, {"purchaseToken":"abc"} gives "abc", and
        // {"token":"x","purchaseToken":"abc"} gives "x".
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType()
    {
        return mItemType;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public String getSku()
    {
        return mSku;
    }

    public long getPurchaseTime()
    {
        return mPurchaseTime;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public String toString()
    {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
