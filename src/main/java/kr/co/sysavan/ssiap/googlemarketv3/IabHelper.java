/*
 * Wraps the Google Play billing service, version 3, for in-app items. startSetup binds the service
 * and checks support, and then queries, purchases and consumes go through the bound
 * IInAppBillingService, with each reply bundle's RESPONSE_CODE turned into an IabResult. A
 * purchase runs in two steps: launchPurchaseFlow starts the buy intent and records its request
 * code, and handleActivityResult matches that code, checks the signature with verifyPurchase and
 * tells the stored listener. queryInventory and consume block, so the Async variants run them on a
 * new thread and post results to the main looper, and dispose unbinds and clears the service and
 * listener.
 */
package kr.co.sysavan.ssiap.googlemarketv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) for the store activities: binds the Play billing service
 * by intent, checks every purchase's signature against the vendor public key, and runs setup,
 * inventory queries, the purchase flow (buy intent, then handleActivityResult) and consumes.
 * The ...Async calls work on a background thread and call their listener on the main thread.
 */
public class IabHelper
{
    // billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Reported by startSetup when no service answers the bind intent or binding is refused.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Comes back as the RESPONSE_CODE of getBuyIntent or of the buy result, and is passed on
     * unchanged in the IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // this helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These helper codes are negative, which sets them apart from the service codes above; each
     * marks a failure found by this class rather than by the service.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Thrown by service() whenever no service is bound: before setup connects, after a disconnect,
     * or after dispose.
     */
    public static final int IABHELPER_NOT_SET_UP = -1007;

    /**
     * Passed as the API version on every service call.
     */
    static final int API_VERSION = 3;
    /**
     * Every call passes this type, so only in-app items are ever queried or bought.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Setting the package makes the bind intent explicit, so only the Play Store app's service can
     * answer it.
     */
    static final String BILLING_PACKAGE = "com.android.vending";
    /**
     * Key of the status code in each reply bundle and in the buy activity's result intent.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Bundle key under which saveState stores mRequestCode and the constructor reads it back.
     */
    static final String KEY_REQUEST_CODE = "IabHelper.mRequestCode";

    public interface OnIabSetupFinishedListener
    {
        /**
         * Called from onServiceConnected with the isBillingSupported outcome, or directly from
         * startSetup when binding fails.
         */
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        /**
         * purchase is non-null only when result is the OK result built after a verified signature
         * and parsed data.
         */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener
    {
        /**
         * The two lists are index-aligned, so results.get(i) belongs to purchases.get(i).
         */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private static final String TAG = "IabHelper";
    /**
     * Posts async results to the main thread, whichever background thread finished the work.
     */
    private static final Handler gMainHandler = new Handler(Looper.getMainLooper());

    Context mContext;
    /**
     * A base64 X.509 key used by verifyPurchase; while it is empty, every purchase fails
     * verification.
     */
    String mPublicKey;
    boolean mDebug = false;
    /**
     * Written by the connection callbacks and dispose on the main thread, and read through
     * service(), including from background threads.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    // request code of the purchase flow waiting for its activity result, -1 when none
    int mRequestCode = -1;
    /**
     * Stored apart from the launch call so that handleActivityResult can reach it later, or be
     * given a new one after the activity is recreated.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey, Bundle savedInstanceState)
    {
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
        // Restores a pending flow's request code. Without it, a recreated helper would hold -1 and
        // handleActivityResult would ignore the buy result.
        if (savedInstanceState != null)
        {
            mRequestCode = savedInstanceState.getInt(KEY_REQUEST_CODE, -1);
        }
    }

    /** Keeps a running purchase flow's request code, so a recreated activity still takes the result. */
    public void saveState(Bundle outState)
    {
        outState.putInt(KEY_REQUEST_CODE, mRequestCode);
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebug = enable;
    }

    public void setOnIabPurchaseFinishedListener(OnIabPurchaseFinishedListener listener)
    {
        mPurchaseListener = listener;
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(BILLING_PACKAGE);
        ServiceConnection conn = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Starts as REMOTE_EXCEPTION, so a null binder and a thrown RemoteException both
                // end in a failed setup result.
                int response = IABHELPER_REMOTE_EXCEPTION;
                try
                {
                    if (mService != null)
                    {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                }
                catch (RemoteException e)
                {
                    SSLog.e(TAG, "isBillingSupported", e);
                }
                // Any non-zero code, for example BILLING_UNAVAILABLE from isBillingSupported, is
                // reported as not supported.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "In-app billing v3 not supported."));
            }

            public void onServiceDisconnected(ComponentName name)
            {
                // After a disconnect, every blocking call fails with NOT_SET_UP through service().
                mService = null;
            }
        };
        // A device with no matching service fails here at once; in that case the listener runs on
        // the caller's thread before startSetup returns, not later from the connection.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        // Kept only when bindService succeeded, so dispose unbinds only a connection that was
        // really bound.
        mServiceConn = conn;
    }

    public void dispose()
    {
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
        }
        // mRequestCode is not reset here, so a buy result arriving after dispose is still claimed
        // (true is returned) but no listener hears of it.
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private IInAppBillingService service() throws IabException
    {
        // Read once into a local, so a disconnect between the null check and the use cannot null
        // the reference mid-call.
        IInAppBillingService service = mService;
        if (service == null)
        {
            throw new IabException(IABHELPER_NOT_SET_UP, "Billing service not set up.");
        }
        return service;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
    {
        // Stored before anything can fail, so handleActivityResult can report to it when the buy
        // activity returns.
        mPurchaseListener = listener;
        IabResult result;
        try
        {
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                // The request code is recorded before the sender starts so the result can be
                // matched. The method then returns, and the listener hears only from
                // handleActivityResult.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-OK code, for example ITEM_ALREADY_OWNED, reaches the listener at once, with a
            // null purchase.
            result = new IabResult(response, "Unable to buy item");
        }
        catch (IabException e)
        {
            result = e.getResult();
        }
        catch (IntentSender.SendIntentException e)
        {
            // Undoes the request code set just before the send failed, so no later activity result
            // is taken for this flow.
            mRequestCode = -1;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        catch (RemoteException e)
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On every failure path the listener is called synchronously on the caller's thread, with
        // a null purchase.
        if (listener != null)
        {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Takes the buy activity's result: true when it was for the running purchase flow, whose
     * listener is then told. A purchase whose signature does not check out fails.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes are not touched and are left for the caller's own
        // handling.
        if (requestCode != mRequestCode)
        {
            return false;
        }
        // Cleared before the result is handled, so the same flow is never handled twice.
        mRequestCode = -1;

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE, or no intent at all, counts as OK; the resultCode checks below
        // take precedence over it.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // RESULT_CANCELED wins over whatever code the intent carries.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        else if (resultCode != Activity.RESULT_OK)
        {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        else if (response != BILLING_RESPONSE_RESULT_OK)
        {
            result = new IabResult(response, "Problem purchasing item.");
        }
        else
        {
            String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
            // This default failure is kept when the data or signature is missing, or when the JSON
            // cannot be parsed into a Purchase.
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
            if (purchaseData != null && signature != null)
            {
                if (!verifyPurchase(purchaseData, signature))
                {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                }
                else
                {
                    try
                    {
                        purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    }
                    catch (JSONException e)
                    {
                        // result stays BAD_RESPONSE and purchase stays null.
                        SSLog.e(TAG, "bad purchase data", e);
                    }
                }
            }
        }
        if (mDebug)
        {
            SSLog.d(TAG, "handleActivityResult: " + result);
        }
        // The listener runs on whichever thread called handleActivityResult.
        if (mPurchaseListener != null)
        {
            mPurchaseListener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Owned purchases with a good signature (others are left out): all of them, or with moreSkus
     * only those of moreSkus; with querySkuDetails also the details of those and of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
    {
        Inventory inv = new Inventory();
        try
        {
            // Owned items come in pages: each reply's continuation token is sent back until the
            // service returns none or an empty one.
            String continuationToken = null;
            do
            {
                Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
                        continuationToken);
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> skuList = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The three lists are read at the same index, one entry per owned purchase.
                for (int i = 0; i < dataList.size(); ++i)
                {
                    // With moreSkus given, owned purchases of other skus are left out of the
                    // inventory, not only out of the details query.
                    if (moreSkus != null && !moreSkus.contains(skuList.get(i)))
                    {
                        continue;
                    }
                    if (verifyPurchase(dataList.get(i), signatureList.get(i)))
                    {
                        Purchase purchase = new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i));
                        // Keyed by sku, so a later entry for the same sku replaces an earlier one.
                        inv.mPurchaseMap.put(purchase.getSku(), purchase);
                    }
                    else
                    {
                        SSLog.e(TAG, "Purchase signature verification FAILED: " + dataList.get(i));
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            }
            while (!TextUtils.isEmpty(continuationToken));

            if (querySkuDetails)
            {
                // Details are asked for owned skus plus moreSkus, without duplicates; for example,
                // owned [a] and moreSkus [a, b] query [a, b].
                ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
                for (String sku : moreSkus == null ? Collections.<String>emptyList() : moreSkus)
                {
                    if (!skus.contains(sku))
                    {
                        skus.add(sku);
                    }
                }
                // With no skus at all, getSkuDetails is not called and the inventory holds no
                // details.
                if (!skus.isEmpty())
                {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    int response = details.getInt(RESPONSE_CODE);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                    }
                    for (String json : details.getStringArrayList("DETAILS_LIST"))
                    {
                        SkuDetails skuDetails = new SkuDetails(json);
                        inv.mSkuMap.put(skuDetails.mSku, skuDetails);
                    }
                }
            }
        }
        catch (RemoteException e)
        {
            // Remote and JSON failures both become IabException, so callers handle one type. One
            // owned purchase that fails to parse ends the whole query.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e)
        {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inv;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // Starts as OK and is replaced by the exception's result on failure, in which case
                // inv stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try
                {
                    inv = queryInventory(querySkuDetails, moreSkus);
                }
                catch (IabException e)
                {
                    result = e.getResult();
                }
                final IabResult fResult = result;
                final Inventory fInv = inv;
                gMainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(fResult, fInv);
                    }
                });
            }
        }, "IabHelper.queryInventory").start();
    }

    IabResult consume(Purchase purchase)
    {
        try
        {
            // A service error code comes back inside the IabResult, not as an exception.
            int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        }
        catch (IabException e)
        {
            // With no bound service, the result carries NOT_SET_UP.
            return e.getResult();
        }
        catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        // Goes through the list version with a one-item list, so results.get(0) is this purchase's
        // result.
        consumeAsync(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener()
        {
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
            {
                listener.onConsumeFinished(purchase, results.get(0));
            }
        });
    }

    /** Consumes each purchase in turn; the listener gets the purchases and their results in the same order. */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Consumes run one after another on a single new thread, and a failed one does not
                // stop the rest.
                for (Purchase purchase : purchases)
                {
                    results.add(consume(purchase));
                }
                // One post delivers all results together after the last consume.
                gMainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }, "IabHelper.consume").start();
    }

    /** True when the signature is the vendor key's SHA1withRSA signature of the purchase data. */
    boolean verifyPurchase(String signedData, String signature)
    {
        // An empty key, data or signature fails before any crypto work.
        if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            return false;
        }
        try
        {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The public key and the signature are both decoded from base64 with Base64.DEFAULT,
            // and the data is verified as its UTF-8 bytes.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed key or signature, counts as not verified.
            SSLog.e(TAG, "verifyPurchase", e);
            return false;
        }
    }
}
