/*
 * Hosts Google Play in-app billing in an activity that PurchaseManager drives through the
 * IStoreActivity interface. The activity registers itself with PurchaseManager when created and
 * runs the billing setup once, on the first resume. After setup succeeds it accepts purchase,
 * restore and consume requests. Each request shows a progress dialog, calls the IabHelper, records
 * the outcome in the DBForGoogleV3 database and ends by reporting a ResultType through
 * onStoreActivityProcessingComplete. When setup has not succeeded, that report is posted to the
 * main-thread handler instead. Price lookups use their own short-lived helper, and setup state,
 * the stop flag and the dialog text are kept across recreation in the saved instance state.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager.IStoreActivity;
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteQueryStoreItemInfoListener;
import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreConfig;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfoFromStore;
import kr.co.sysavan.ssiap.PurchaseManager.StringTable;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;
import kr.co.sysavan.ssiap.db.DBForGoogleV3;
import kr.co.sysavan.ssiap.googlemarketv3.Consts;
import kr.co.sysavan.ssiap.googlemarketv3.IabException;
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper;
import kr.co.sysavan.ssiap.googlemarketv3.IabResult;
import kr.co.sysavan.ssiap.googlemarketv3.Inventory;
import kr.co.sysavan.ssiap.googlemarketv3.Purchase;
import kr.co.sysavan.ssiap.googlemarketv3.SkuDetails;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleStoreV3 extends Activity implements IStoreActivity
{
    private static final String TAG = "GoogleStoreV3";
    /**
     * Billing helper created in onCreate and disposed and set to null in onDestroy; every
     * purchase, restore and consume call goes through it.
     */
    IabHelper mHelper;
    ProgressBarHelper mProgressBar;


    /**
     * Ten minutes, 10 * 60 * 1000 = 600000 ms. Once the activity has been stopped, onStart arms
     * mHide_ProgressBar_WhenTimeOut with this delay.
     */
    public static final long TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 10 * 60 * 1000;
    /**
     * Static handler on the main looper, shared by every instance of this activity; it delivers
     * posted completion callbacks and holds the pending timeout runnable.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Becomes true in onStop and is carried through saved state; while it is true, each onStart
     * arms the timeout.
     */
    boolean mFlagOnStop = false;

    /**
     * Progress of the one-time billing setup. Ready means setup has not begun, StartSetup means
     * startSetup is running, and Done means its callback has run, whether it succeeded or not.
     */
    static enum SetupState
    {
        Ready,
        StartSetup,
        Done
    }

    SetupState mSetupState = SetupState.Ready;
    /**
     * Outcome of the setup callback; it only counts together with mSetupState being Done, as
     * checkSetupSuccess requires.
     */
    boolean mSetupSuccess = false;


    protected void onCreate (Bundle savedInstanceState)
    {
        SSLog.i(TAG, "onCreate " + savedInstanceState);

        Window window = getWindow();
        if (window != null)
        {
            // Window features have to be requested before any content is set, so this comes before
            // super.onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            window.setBackgroundDrawable(null);
        }

		super.onCreate(savedInstanceState);

        // Makes this instance the current store activity in PurchaseManager, which reaches it
        // through the IStoreActivity interface.
        PurchaseManager.inst().setCurrentIStoreActivity(this);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, StoreConfig.GoogleVendorPublicKey, savedInstanceState);

        // The same listener is also passed to launchPurchaseFlow in purchase.
        mHelper.setOnIabPurchaseFinishedListener(mPurchaseFinishedListener);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(SSLog.DEBUG);

        // The cast requires PurchaseManager's database to be a DBForGoogleV3; any other type
        // throws ClassCastException here.
        mDB = (DBForGoogleV3) PurchaseManager.inst().getDatabase();

        mFlagOnStop = false;

        mProgressBar = new ProgressBarHelper();
        // Shows the progress dialog again if a message was saved before recreation.
        mProgressBar.handleOnCreate(this, savedInstanceState);

        if (savedInstanceState != null)
        {
            mFlagOnStop = savedInstanceState.getBoolean("mFlagOnStop", false);
            // The state is restored by ordinal, as saved in onSaveInstanceState, so reordering the
            // enum constants would change what a saved bundle means.
            mSetupState = SetupState.values()[savedInstanceState.getInt("mSetupState", SetupState.Ready.ordinal())];
            // a setup still running then belonged to the old helper: it starts again on this one
            if (mSetupState == SetupState.StartSetup) mSetupState = SetupState.Ready;
            mSetupSuccess = savedInstanceState.getBoolean("mSetupSuccess", false);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // This runs only after an earlier onStop. It arms the ten-minute timeout, which hides the
        // progress bar and reports ERROR_TIMEOUT unless callOnStoreActivityDestory removes it
        // first.
        if (mFlagOnStop)
        {
            SSLog.i(TAG, "onStart");

            mHandler.postDelayed(mHide_ProgressBar_WhenTimeOut, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Setup starts only once; a restored Done state skips it.
        if (mSetupState == SetupState.Ready)
        {
            // The state is set before the asynchronous call, so a second onResume that arrives
            // before the callback does not start setup again.
            mSetupState = SetupState.StartSetup;
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    SSLog.d(TAG, "Setup finished.");

                    // Done is set whatever the result, so checkSetupSuccess then rests on
                    // mSetupSuccess alone. PurchaseManager is told that setup is complete even
                    // when it failed.
                    mSetupState = SetupState.Done;
                    PurchaseManager.inst().onStoreActivityInitializeComplete();

                    mSetupSuccess = (result.isSuccess());
                    if (!mSetupSuccess)
                    {
                        SSLog.e(TAG, "Problem setting up in-app billing: " + result);

                        try
                        {
                            // The failure goes to the web log as a JSON event carrying the
                            // helper's message and response code.
                            JSONObject json = new JSONObject();
                            json.put("event", "err");
                            json.put("type", "failed_setting up");
                            json.put("msg1", result.getMessage());
                            json.put("msg2", result.getResponse());
                            json.put("time", SSWebLog.getStringTime());
                            SSWebLog.inst().addLog(json.toString());
                        }
                        catch (JSONException e)
                        {
                            SSLog.e(TAG, "", e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        SSLog.i(TAG, "onConfigurationChanged " + newConfig.toString());
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Recorded so that the next onStart arms the return timeout.
        mFlagOnStop = true;
    }

    /**
     * Guards the teardown so PurchaseManager hears of the destruction once, although both onPause
     * (when finishing) and onDestroy call it.
     */
    private boolean mCalledOnStoreActivityDestory = false;

    private void callOnStoreActivityDestory()
    {
        if (!mCalledOnStoreActivityDestory)
        {
            mCalledOnStoreActivityDestory = true;

            // Cancels any pending timeout, so it cannot report ERROR_TIMEOUT after the activity is
            // gone.
            mHandler.removeCallbacks(mHide_ProgressBar_WhenTimeOut);

            PurchaseManager.inst().onStoreActivityDestory();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        SSLog.i(TAG, "onPause " + isFinishing());

        // Teardown runs as early as onPause when the activity is finishing; the guard flag then
        // keeps onDestroy from repeating it.
        if (isFinishing())
        {
            callOnStoreActivityDestory();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        SSLog.i(TAG, "onDestory");

        if (mHelper != null) mHelper.dispose();
        mHelper = null;

        callOnStoreActivityDestory();
    }



    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Runs on the main handler once TIMEOUT_RETURN_ACTIVITY_FROM_MARKET has passed after a
     * restart. It writes a timeout event to the web log, hides the progress bar and ends the
     * pending operation with ERROR_TIMEOUT.
     */
    Runnable mHide_ProgressBar_WhenTimeOut = new Runnable()
    {
        public void run()
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put("event", "err");
                json.put("type", "timeout");
                // Logs the limit in seconds: 600000 / 1000 gives "timeout=600". Locale.US keeps
                // the digits ASCII.
                json.put("msg1", String.format(Locale.US, "timeout=%d", TIMEOUT_RETURN_ACTIVITY_FROM_MARKET / 1000));
                json.put("time", SSWebLog.getStringTime());
                SSWebLog.inst().addLog(json.toString());
            }
            catch (JSONException e)
            {
                SSLog.e(TAG, "", e);
            }

            PurchaseManager.inst().hideProgressBar();
            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_TIMEOUT,
                    null);
        }
    };

    /**
     * Looks up titles and prices for the given store item ids. It uses a separate IabHelper built
     * on the application context, so it does not depend on this activity's helper or its setup
     * state. That helper runs its own setup and an inventory query with details, then is disposed
     * after the listener has been called.
     */
    @Override
    public void queryStoreItemInfo (
            final Context context,
            final Collection<String> storeItemIds,
            final OnCompleteQueryStoreItemInfoListener listener)
    {
        final IabHelper queryHelper = new IabHelper(context.getApplicationContext(), StoreConfig.GoogleVendorPublicKey, null);
        queryHelper.enableDebugLogging(SSLog.DEBUG);

        // Disposal is wrapped so that an IllegalArgumentException from dispose is only printed and
        // does not escape into the billing callback.
        final Runnable disposeHelper = new Runnable() {
            @Override
            public void run() {
                try {
                    queryHelper.dispose();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        };

        queryHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                SSLog.d(TAG, "Setup finished. " + result.isSuccess());

                if (result.isSuccess())
                {
                    // The ids are copied into a list, because the same list is both sent to the
                    // query and walked over when the results are read.
                    final ArrayList<String> skus = new ArrayList<String>(storeItemIds);

                    queryHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener()
                    {

                        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                        {
                            SSLog.e(TAG, "onQueryInventoryFinished: " + result.toString());

                            HashMap<String, StoreItemInfoFromStore> returnInfos = null;

                            if (result.isSuccess())
                            {
                                returnInfos = new HashMap<String, StoreItemInfoFromStore>();

                                // An id with no details is logged and left out of the map. The map
                                // can therefore be smaller than the request, or empty, while
                                // success is still reported; for example, asking for three ids of
                                // which one is unknown yields two entries.
                                for (String sku : skus)
                                {
                                    SkuDetails details = inventory.getSkuDetails(sku);
                                    if (details != null)
                                    {
                                        SSLog.i(TAG, sku + " : " + details.getTitle() + " " + details.getPrice());

                                        returnInfos.put(sku, new StoreItemInfoFromStore(
                                                details.getTitle(), details.getPrice(),
                                                details.getPriceAmountMicros(), details.getPriceCurrencyCode()));
                                    }
                                    else
                                    {
                                        SSLog.e(TAG, sku + " : no info");
                                    }
                                }
                            }

                            if (listener != null)
                            {
                                // On a failed query the listener receives false and a null map.
                                listener.OnCompleteQueryStoreItemInfo(result.isSuccess(), returnInfos);
                            }
                            disposeHelper.run();
                        }
                    });
                }
                else
                {
                    if (listener != null)
                    {
                        // error
                        listener.OnCompleteQueryStoreItemInfo(false, null);
                        disposeHelper.run();
                    }
                }
            }
        });
    }

    /**
     * Completion of restoreAll. On success, the local database is rebuilt from the full purchase
     * inventory, and the result becomes SUCCESS or SUCCESS_BUT_NO_PURCHASED_ITEM. On failure, a
     * web log entry is written and the result stays ERROR_ETC.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            SSLog.d(TAG, "Query inventory finished.");

            ResultType resultType = ResultType.ERROR_ETC;

            if (result.isFailure())
            {
                SSLog.e(TAG, "Failed to query inventory: " + result);

                try
                {
                    JSONObject json = new JSONObject();
                    json.put("event", "err");
                    json.put("type", "failed_to_query_inventory");
                    json.put("msg1", result.getMessage());
                    json.put("msg2", result.getResponse());
                    json.put("time", SSWebLog.getStringTime());
                    SSWebLog.inst().addLog(json.toString());
                }
                catch (JSONException e)
                {
                    SSLog.e(TAG, "", e);
                }
            }
            else
            {
                SSLog.d(TAG, "Query inventory was successful.");

                int numOfItems = refreshDB(inventory);
                // Zero means the inventory held no purchases at all, because refreshDB counts
                // every returned purchase and not only those it stores.
                resultType = (numOfItems == 0 ? ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM : ResultType.SUCCESS);
            }

            // Receipts are refreshed through StoreImpl_Main on both success and failure.
            StoreImpl_Main.refreshReceiptForPinkfongID(getApplicationContext());

            // The purchased item list is reloaded only when the database was actually rebuilt.
            if (resultType != ResultType.ERROR_ETC)
            {
                PurchaseManager.inst().loadPurchasedItemList();
            }

            PurchaseManager.inst().onStoreActivityProcessingComplete(resultType, null);
        }
    };


    /**
     * Completion of launchPurchaseFlow. It maps the billing result to a ResultType and records
     * successful or already-owned purchases in the database. On success it also fills the caller's
     * extra output and writes a web log event. Finally it reports the result, then reloads the
     * purchased item list unless the result is ERROR_ETC.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            ResultType resultType = ResultType.ERROR_ETC;

            SSLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure())
            {
                SSLog.e(TAG, "Error purchasing: " + result);

                int errCode = result.getResponse();
                // Both the store's user-cancel response and the helper's own cancel code are
                // treated as a cancel by the user.
                if (errCode == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED ||
                        errCode == IabHelper.IABHELPER_USER_CANCELLED)
                {
                    resultType = ResultType.ERROR_PURCHASE_CANCEL;
                    try
                    {
                        JSONObject json = new JSONObject();
                        json.put("event", "lb_btn");

                        {
                            // The uid is taken from the item PurchaseManager is currently
                            // processing.
                            ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
                            json.put("uid", item.item_uid);
                        }

                        json.put("time", SSWebLog.getStringTime());
                        SSWebLog.inst().addLog(json.toString());

                    } catch (JSONException e)
                    {
                        SSLog.e(TAG, "", e);
                    }
                }
                else if (errCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                {
                    resultType = ResultType.ERROR_PURCHASED_ALREADY;

                    // 이미 소유한 아이템의 구매 내역을 다시 조회해서 DB에 반영한다.
                    try
                    {
                        List<String> skus = new ArrayList<String>();

                        ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
                        String sku = item.store_item_id;

                        skus.add(sku);

                        // Uses the synchronous queryInventory, with details requested, for just
                        // the one sku that was being bought.
                        Inventory inv = mHelper.queryInventory(
                                true, skus);

                        Purchase p = inv.getPurchase(sku);
                        if (p != null)
                        {
                            // Only purchase state 0 (purchased) is written to the database.
                            if (p.getPurchaseState() == 0)
                            {
                                mDB.updatePurchase(
                                        p.getOrderId(),
                                        p.getSku(),
                                        Consts.PurchaseState.PURCHASED,
                                        p.getPurchaseTime(),
                                        p.getDeveloperPayload(),
                                        p.getOriginalJson(), p.getSignature());
                            }
                        }
                    }
                    catch (IabException e)
                    {
                        // A failed re-query is only printed, and the result stays
                        // ERROR_PURCHASED_ALREADY.
                        e.printStackTrace();
                    }

                }
                else
                {
                    resultType = ResultType.ERROR_ETC;
                }
            }
            else
            {
                resultType = ResultType.SUCCESS;


                // The purchase is stored as PURCHASED together with its original JSON and
                // signature. consume later deletes rows by order id and sku.
                mDB.updatePurchase(purchase.getOrderId(),
                        purchase.getSku(),
                        Consts.PurchaseState.PURCHASED,
                        purchase.getPurchaseTime(),
                        purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());


                // When PurchaseManager has supplied an output object, it is filled with the
                // purchase's identifiers, token, raw JSON and signature. A failure while filling
                // it is only logged.
                JSONObject extra = PurchaseManager.inst().getProcessingExtraOutputData();
                if (extra != null)
                {
                    try {
                        extra.put("protocol", "googleplay_v3");
                        extra.put("store_item_id", purchase.getSku());
                        extra.put("tid", purchase.getOrderId());
                        extra.put("pkg_name", purchase.getPackageName());
                        extra.put("item_type", purchase.getItemType());
                        extra.put("token", purchase.getToken());
                        extra.put("original_json", purchase.getOriginalJson());
                        extra.put("signature", purchase.getSignature());
                        extra.put("purchase_time", purchase.getPurchaseTime());
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
                // The order id becomes the processing item's transaction id; consume matches
                // unconsumed items against order ids in the same way.
                item.transaction_id = purchase.getOrderId();

                try
                {
                    JSONObject json = new JSONObject();
                    json.put("event", "rb_btn");
                    json.put("uid", item.item_uid);
                    json.put("tid", purchase.getOrderId());
                    json.put("sid", item.store_item_id);
                    json.put("time", SSWebLog.getStringTime());
                    SSWebLog.inst().addLog(json.toString());
                }
                catch (JSONException e)
                {
                    SSLog.e(TAG, "", e);
                }
            }

            // Receipts are refreshed for every outcome, before completion is reported.
            StoreImpl_Main.refreshReceiptForPinkfongID(getApplicationContext());

            PurchaseManager.inst().onStoreActivityProcessingComplete(resultType, null);

            // 하고나서 로딩한다.
            if (resultType != ResultType.ERROR_ETC)
            {
                PurchaseManager.inst().loadPurchasedItemList();
            }
        }
    };

    /**
     * Consumes the given unconsumed purchases once setup has succeeded. It queries the inventory
     * for their store ids and consumes the purchases the query returns. It then deletes each
     * successfully consumed order from the database and fills
     * PurchaseManager.mCompletedConsumedItems with the input items whose transaction id matches a
     * consumed order id.
     */
    public void consume (final Collection<UnconsumedPurchasedItem> unconsumedItems)
    {
        if (checkSetupSuccess())
        {
            PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_consume);

            List<String> checkList = new ArrayList<String>();
            // Store ids are collected as given, duplicates included.
            for (UnconsumedPurchasedItem item : unconsumedItems)
            {
                checkList.add(item.store_item_id);
            }

            // With nothing to check, completion is still posted to the handler rather than called
            // directly. The completed list is cleared and SUCCESS is reported.
            if (checkList.isEmpty())
            {
                SSLog.d(TAG, "consume -> checkList is empty skip");
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PurchaseManager.inst().mCompletedConsumedItems.clear();
                        PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.SUCCESS, null);
                    }
                });
            }
            else
            {
                SSLog.d(TAG, "consume -> queryInventoryAsync start");
                mHelper.queryInventoryAsync(true, checkList, new IabHelper.QueryInventoryFinishedListener()
                {

                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory)
                    {

                        SSLog.d(TAG, "QueryInventory for consume finished.  result: " + result);


                        if (result.isSuccess())
                        {

                            // Every purchase in the returned inventory is passed to consumeAsync;
                            // the matching below decides which of the input items count as done.
                            mHelper.consumeAsync(inventory.getAllPurchases(),
                                    new IabHelper.OnConsumeMultiFinishedListener()
                                    {
                                        public void onConsumeMultiFinished(List<Purchase> purchases,
                                                                           List<IabResult> results)
                                        {

                                            HashSet<String> consumedTidSet = new HashSet<String>();

                                            // The purchase and result lists are read in parallel
                                            // by index, so the i-th result belongs to the i-th
                                            // purchase.
                                            for (int i = 0; i < purchases.size(); ++i)
                                            {
                                                Purchase p = purchases.get(i);
                                                IabResult consumeResult = results.get(i);
                                                SSLog.d(TAG, "Consume Result: orderid: " + p.getOrderId()
                                                        + " name:" + p.getPackageName()
                                                        + " result:" + consumeResult);

                                                if (consumeResult.isSuccess())
                                                {
                                                    // Only a successful consume adds its order id and
                                                    // removes its database row; a failed one stays
                                                    // stored.
                                                    consumedTidSet.add(p.getOrderId());
                                                    mDB.deletePurchase(p.getOrderId(), p.getSku());


                                                }
                                            }

                                            PurchaseManager.inst().mCompletedConsumedItems.clear();

                                            // 지워진것들로 콘솔아이템 업데이트한다. (이 작업은 이미 성공했다고 처리한다)
                                            for (PurchaseManager.UnconsumedPurchasedItem unconsumedItem : unconsumedItems)
                                            {
                                                // Example: input items with transaction ids A and B,
                                                // where only A's consume succeeded, leave just the A
                                                // item in mCompletedConsumedItems. SUCCESS is still
                                                // reported below.
                                                if (consumedTidSet.contains(unconsumedItem.transaction_id))
                                                {
                                                    PurchaseManager.inst().mCompletedConsumedItems.add(unconsumedItem);
                                                    try
                                                    {
                                                        StoreItem storeItem = PurchaseManager.inst().getStoreItem(unconsumedItem.store_item_id);

                                                        JSONObject json = new JSONObject();
                                                        json.put("event", "cb_btn");
                                                        json.put("tid", unconsumedItem.transaction_id);
                                                        json.put("sid", unconsumedItem.store_item_id);

                                                        // The uid is added only when PurchaseManager knows
                                                        // the store item.
                                                        if (storeItem != null)
                                                        {
                                                            json.put("uid", storeItem.item_uid);
                                                        }
                                                        json.put("time", SSWebLog.getStringTime());
                                                        SSWebLog.inst().addLog(json.toString());
                                                    }
                                                    catch (JSONException e)
                                                    {
                                                        SSLog.e(TAG, "", e);
                                                    }
                                                }
                                            }


                                            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.SUCCESS, null);

                                        }
                                    });
                        }
                        else
                        {
                            // When the inventory query fails, nothing is consumed and the result
                            // is ERROR_ETC.
                            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
                        }
                    }
                });
            }
        }
        else
        {
            // Setup has not succeeded, so the error is posted rather than returned during the
            // call.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
                }
            });
        }
    }

    /**
     * Database obtained from PurchaseManager in onCreate and written by the purchase, restore and
     * consume paths.
     */
    DBForGoogleV3 mDB;

    /**
     * @return 구매내역들의 개수
     */
    private int refreshDB(Inventory inventory)
    {
        // Every stored record is cleared first, so after a restore the database holds exactly the
        // state-0 purchases in this inventory.
        mDB.deleteAll();

        List<Purchase> purchaseList = inventory.getAllPurchases();

        for (Purchase purchase : purchaseList)
        {
            SSLog.d(TAG, "  - " + purchase.getSku() + " " + purchase.getPackageName() + " " + purchase.getPurchaseState());
            if (purchase.getPurchaseState() == 0)
            {
                mDB.updatePurchase(
                        purchase.getOrderId(),
                        purchase.getSku(),
                        Consts.PurchaseState.PURCHASED,
                        purchase.getPurchaseTime(),
                        purchase.getDeveloperPayload(),
                        purchase.getOriginalJson(), purchase.getSignature());
            }
        }

        // The count includes purchases that were not stored. For example, two purchases, one in
        // state 0 and one not, store one row but return 2.
        return purchaseList.size();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        SSLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper claims the results that belong to its purchase flow. Any result it does not
        // claim ends the pending operation with ERROR_ETC.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {

            // not handled by IabHelper, so report an error
            super.onActivityResult(requestCode, resultCode, data);
            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
        }
        else
        {
            SSLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    private boolean checkSetupSuccess()
    {
        // Setup counts as usable only after its callback has run and reported success. While setup
        // is still running, or after it failed, callers get ERROR_ETC.
        return mSetupState == SetupState.Done && mSetupSuccess;
    }

    /**
     * Starts the store purchase flow for the item once setup has succeeded, with request code
     * RC_REQUEST. The result arrives in mPurchaseFinishedListener.
     */
    public void purchase(final ProcessingStoreItem item,
                         JSONObject json)
    {
        if (!checkSetupSuccess())
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
                }
            });

            return;
        }

        // The payload is a JSON object holding the item uid, the store name and the caller's json
        // under etcdata.
        JSONObject extra = new JSONObject();
        try
        {
            extra.put("uid", item.item_uid);
            extra.put("store", "googlemarketv3");
            extra.put("etcdata", json);
        } catch (Exception e) {
        }

        // The payload string is kept on the item and is also sent to the store with the purchase.
        item.developer_payload = extra.toString();

        PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_purchase);
        mHelper.launchPurchaseFlow(GoogleStoreV3.this, item.store_item_id,
                RC_REQUEST, mPurchaseFinishedListener, item.developer_payload
        );
    }

    public void restoreAll()
    {
        if (checkSetupSuccess())
        {
            PurchaseManager.inst().showProgressBar(StringTable.MSG_check_bought_history);
            // Asks for every owned purchase without product details; mGotInventoryListener then
            // rebuilds the database from the result.
            mHelper.queryInventoryAsync(false, null, mGotInventoryListener);
        }
        else
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);

                }
            });
        }
    }

    public void close()
    {
        // Finishing makes onPause see isFinishing and run the one-time teardown.
        finish();
    }

    @Override
    public void showProgressBar(String text)
    {
        // ProgressBarHelper replaces any dialog that is already shown.
        mProgressBar.handleShowProgressBar(this, text);
    }

    @Override
    public void hideProgressBar()
    {
        mProgressBar.handleHideProgressBar();
    }

    @Override
    public boolean isShownProgressBar()
    {
        // The bar counts as shown while a message text is held, which is also true right after the
        // activity has been restored.
        return mProgressBar.handleIsShownProgressBar();
    }

    @Override
    public Activity getOwnActivity()
    {
        return this;
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        SSLog.i(TAG, "onSaveInstanceState");

        // Saves the dialog message so that onCreate can show it again.
        mProgressBar.handleOnSaveInstanceState(outState);

        outState.putBoolean("mFlagOnStop", mFlagOnStop);
        // Saved as the enum's ordinal, which onCreate turns back into a constant by index.
        outState.putInt("mSetupState", mSetupState.ordinal());
        outState.putBoolean("mSetupSuccess", mSetupSuccess);

        // The helper writes its own state into the same bundle, which onCreate passes to the new
        // IabHelper.
        mHelper.saveState(outState);
    }

}
