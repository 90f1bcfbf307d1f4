/*
 * Parses one product's details JSON in the constructor into fields that the getters read back;
 * absent keys become "" or 0, and only non-JSON input throws.
 */
package kr.co.sysavan.ssiap.googlemarketv3;

import org.json.JSONException;
import org.json.JSONObject;

/** One product's details as the billing service gives them (a JSON object). */
public class SkuDetails
{
    String mSku;
    String mTitle;
    String mPrice;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        // Read with optLong, so a missing or non-numeric value gives 0 rather than an exception,
        // while the display text stays separate in mPrice.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public long getPriceAmountMicros()
    {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode()
    {
        return mPriceCurrencyCode;
    }
}
