/*
 * Keeps products and owned purchases in memory and signs each purchase's JSON with a key pair made
 * per instance; a buy becomes owned only when the test calls completePurchase or grant.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play billing service (com.android.vending, bound by the action ACTION_BIND), for
 * tests and the example only: an in-process Service holding products and purchases, signing each
 * purchase's data with its own RSA key pair (SHA1withRSA); getPublicKey() is what the game is
 * given as its vendor key. It answers unpaid: nothing is owned and a buy intent completes nothing
 * until the caller itself calls completePurchase() (the user paid) or grant() (owned before).
 */
public class BillingServiceStub extends Service
{
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    private final KeyPair mKeys;
    // sku -> details json
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    // sku -> { purchase data, signature, token }
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    // { sku, developer payload } of the buy intent last handed out
    private String[] mPendingBuy;
    private int mOrderSeq = 0;

    public BillingServiceStub()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeys = generator.generateKeyPair();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The public key (X.509, base64) that checks this service's signatures. */
    public String getPublicKey()
    {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public synchronized void addProduct(String sku, String title, String price, long priceMicros, String currency)
            throws JSONException
    {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("price", price).put("price_amount_micros", priceMicros).put("price_currency_code", currency)
                .toString());
    }

    /** The user pays for the pending buy: it becomes owned; returns the buy activity's result data, or null. */
    public synchronized Intent completePurchase() throws GeneralSecurityException, JSONException
    {
        if (mPendingBuy == null)
        {
            return null;
        }
        String[] owned = own(mPendingBuy[0], mPendingBuy[1]);
        mPendingBuy = null;
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", owned[0])
                .putExtra("INAPP_DATA_SIGNATURE", owned[1]);
    }

    /** The item was bought before (not consumed). */
    public synchronized void grant(String sku) throws GeneralSecurityException, JSONException
    {
        own(sku, "");
    }

    private String[] own(String sku, String payload) throws GeneralSecurityException, JSONException
    {
        ++mOrderSeq;
        String token = "token." + mOrderSeq;
        String data = new JSONObject().put("orderId", "GPA.0000-" + mOrderSeq).put("packageName", getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String[] owned = { data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), token };
        mOwned.put(sku, owned);
        return owned;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
    {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            // Any type but inapp, including subs, gives BILLING_UNAVAILABLE in this stub, whereas
            // Play supports subscriptions.
            return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            ArrayList<String> details = new ArrayList<String>();
            synchronized (BillingServiceStub.this)
            {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                {
                    if (mProducts.containsKey(sku))
                    {
                        details.add(mProducts.get(sku));
                    }
                }
            }
            Bundle bundle = response(OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            synchronized (BillingServiceStub.this)
            {
                if (!mProducts.containsKey(sku))
                {
                    return response(ITEM_UNAVAILABLE);
                }
                if (mOwned.containsKey(sku))
                {
                    return response(ITEM_ALREADY_OWNED);
                }
                mPendingBuy = new String[] { sku, developerPayload };
            }
            Bundle bundle = response(OK);
            // The buy intent here is a plain PURCHASE action carrying the sku, not Play's purchase
            // screen; nothing completes until completePurchase is called.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStub.this, 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            // type and continuationToken are ignored: every owned item comes back in one bundle
            // with no INAPP_CONTINUATION_TOKEN, while Play pages long lists.
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (BillingServiceStub.this)
            {
                for (Map.Entry<String, String[]> entry : mOwned.entrySet())
                {
                    skus.add(entry.getKey());
                    data.add(entry.getValue()[0]);
                    signatures.add(entry.getValue()[1]);
                }
            }
            Bundle bundle = response(OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            synchronized (BillingServiceStub.this)
            {
                for (Iterator<String[]> it = mOwned.values().iterator(); it.hasNext();)
                {
                    if (it.next()[2].equals(purchaseToken))
                    {
                        it.remove();
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    };

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
