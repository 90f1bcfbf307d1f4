/*
 * An activity that runs Google Play in-app purchases for PurchaseManager, registering itself on
 * creation as the current store activity. onResume starts billing setup through IabHelper once and
 * reports that setup is finished. purchase queries the inventory for the item's SKU, consumes any
 * unconsumed copy, and launches the purchase flow; the result comes back through onActivityResult
 * to mPurchaseFinishedListener. A successful purchase is written to the database, logged to
 * SSWebLog, consumed and reported as SUCCESS, while a failure is reported with a mapped
 * ResultType. Only countable items are supported, and restoreAll, consume and queryStoreItemInfo
 * throw.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.db.DBForGoogleV3;
import kr.co.sysavan.ssiap.googlemarketv3.Consts;
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper;
import kr.co.sysavan.ssiap.googlemarketv3.IabResult;
import kr.co.sysavan.ssiap.googlemarketv3.Inventory;
import kr.co.sysavan.ssiap.googlemarketv3.Purchase;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class GoogleStoreForComico extends Activity implements PurchaseManager.IStoreActivity
{
    private static final String TAG = "GoogleStoreCompat";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;

    /**
     * The database supplied by PurchaseManager, where each successful purchase is recorded as
     * PURCHASED.
     */
    DBForGoogleV3 mDB;

    /**
     * 10 * 60 * 1000 = 600,000 ms. This is the delay before the timeout runnable reports
     * ERROR_TIMEOUT once the activity has started again after a stop.
     */
    public static final long TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 10*60*1000; // 10분
    /**
     * A static handler on the main looper, shared by all instances; billing callbacks post their
     * PurchaseManager calls here so they run on the main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onStop and saved in the bundle, so an activity recreated after being stopped still
     * arms the timeout in onStart.
     */
    boolean mFlagOnStop = false;


    ProgressBarHelper mProgressBar = new ProgressBarHelper();


    /**
     * Setup moves from Ready to StartSetup in onResume and to Done in the setup callback, which
     * keeps later resumes from starting setup again.
     */
    enum SetupState
    {
        Ready,
        StartSetup,
        Done
    }
    SetupState mSetupState = SetupState.Ready;



    /**
     * Hides the progress bar and ends processing with ERROR_TIMEOUT; only
     * callOnStoreActivityDestory removes the pending post.
     */
    Runnable mHide_ProgressBar_WhenTimeOut = new Runnable() {
        @Override
        public void run() {
            PurchaseManager.inst().hideProgressBar();
            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_TIMEOUT, null);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        SSLog.i(TAG, "onCreate " + savedInstanceState);

        {
            // Both the title bar and the window background are removed before super.onCreate runs
            // and before any content is set.
            Window win = getWindow();
            if (win != null)
            {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                win.setBackgroundDrawable(null);
            }
        }

        super.onCreate(savedInstanceState);

        // Registered before the helper exists, so PurchaseManager holds this activity from the
        // start of creation.
        PurchaseManager.inst().setCurrentIStoreActivity(this);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, PurchaseManager.StoreConfig.GoogleVendorPublicKey, savedInstanceState);

        // Listener that's called when a purchase finishes
        mHelper.setOnIabPurchaseFinishedListener(mPurchaseFinishedListener);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(SSLog.DEBUG);

        // PurchaseManager's database must be a DBForGoogleV3; any other type throws
        // ClassCastException here.
        mDB = (DBForGoogleV3)PurchaseManager.inst().getDatabase();

        mProgressBar.handleOnCreate(this, savedInstanceState);

        if (savedInstanceState != null)
        {
            // The flag survives recreation, so a store activity rebuilt after going to the market
            // screen still arms the timeout.
            mFlagOnStop = savedInstanceState.getBoolean("mFlagOnStop", false);
            // Restores setup state by ordinal, matching onSaveInstanceState. A setup still running
            // then belonged to the old helper, so it starts again on this one.
            mSetupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)];
            if (mSetupState == SetupState.StartSetup) mSetupState = SetupState.Ready;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The timeout is armed only after an earlier onStop, so the first start does not arm it.
        // Each later start posts another copy of the runnable, and removeCallbacks clears all of
        // them.
        if (mFlagOnStop)
        {
            SSLog.i(TAG, "onStart");
            mHandler.postDelayed(mHide_ProgressBar_WhenTimeOut, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setup starts only from Ready; a resume while setup is running or already done does
        // nothing.
        if (mSetupState == SetupState.Ready)
        {
            mSetupState = SetupState.StartSetup;
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    SSLog.d(TAG, "Setup finished.");

                    mSetupState = SetupState.Done;

                    // PurchaseManager is told that initialization finished before the result is
                    // checked, so it is told even when setup fails; a failure is only logged.
                    PurchaseManager.inst().onStoreActivityInitializeComplete();

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        SSLog.e(TAG, "Problem setting up in-app billing: " + result);
                    }
                }
            });
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        SSLog.i(TAG, "onConfigurationChanged " + newConfig.toString());
    }

    @Override
    protected void onStop() {
        super.onStop();

        mFlagOnStop = true;
    }

    /**
     * Guard that makes PurchaseManager's destroy callback run at most once, even though both
     * onPause (when finishing) and onDestroy call it.
     */
    private boolean mCalledOnStoreActivityDestory = false;
    private void callOnStoreActivityDestory()
    {
        if (mCalledOnStoreActivityDestory == false)
        {
            mCalledOnStoreActivityDestory = true;
            mHandler.removeCallbacks(mHide_ProgressBar_WhenTimeOut);
            PurchaseManager.inst().onStoreActivityDestory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SSLog.i(TAG, "onPause " + isFinishing());
        // A finishing activity notifies PurchaseManager at pause time, earlier than onDestroy.
        if (isFinishing())
        {
            callOnStoreActivityDestory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SSLog.i(TAG, "onDestory");

        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;

        callOnStoreActivityDestory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        SSLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // IabHelper takes the results that belong to its purchase flow. Any other result ends
        // processing with ERROR_ETC.
        if (mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            SSLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);

            PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC, null);
        }
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // Starts as ERROR_ETC, so a failure code with no matching branch below is reported as
            // ERROR_ETC.
            PurchaseManager.ResultType resultType = ResultType.ERROR_ETC;

            SSLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure())
            {
                SSLog.e(TAG, "Error purchasing: " + result);

                int response = result.getResponse();
                // Either cancel code maps to ERROR_PURCHASE_CANCEL and writes an lb_btn log entry
                // holding the processing item's uid.
                if (response == IabHelper.IABHELPER_USER_CANCELLED ||
                        response == 1) // user canceled
                {
                    resultType = PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL;

                    // 구매창인 context는 사라졌지만, 실제 결제 페이지를 사용자가 취소한 경우 ......
                    try
                    {
                        JSONObject buylogDatum = new JSONObject();
                        {
                            buylogDatum.put("event", "lb_btn");
                            // Depends on PurchaseManager still holding a processing item while the
                            // purchase result is delivered.
                            PurchaseManager.ProcessingStoreItem psi = PurchaseManager.inst().getProcessingStoreItem();
                            buylogDatum.put("uid", psi.item_uid);
                            buylogDatum.put("time", SSWebLog.getStringTime());

                            SSWebLog.inst().addLog(buylogDatum.toString());
                        }
                    }
                    catch(JSONException e)
                    {
                        SSLog.e(TAG, "", e);
                    }
                }
                else if (response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                {
                    resultType = PurchaseManager.ResultType.ERROR_PURCHASED_ALREADY;

                    SSLog.e(TAG, "Developer bug!!!!");
                }
                else if(response != IabHelper.BILLING_RESPONSE_RESULT_OK)
                {
                    resultType = PurchaseManager.ResultType.ERROR_ETC;
                    // other error
                }

                // The purchased-item list is reloaded only for the cancel and already-owned
                // results, not for ERROR_ETC.
                PurchaseManager.inst().onStoreActivityProcessingComplete(resultType, null);

                if (resultType != ResultType.ERROR_ETC)
                {
                    PurchaseManager.inst().loadPurchasedItemList();
                }
            }
            else
            {
                {
                    resultType = ResultType.SUCCESS;
                    // The purchase is stored as PURCHASED before it is consumed, together with its
                    // payload, original JSON and signature.
                    mDB.updatePurchase(purchase.getOrderId(), purchase.getSku(),
                            Consts.PurchaseState.PURCHASED, purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
                }

                PurchaseManager.ProcessingStoreItem psi = PurchaseManager.inst().getProcessingStoreItem();
                // The order id is put on the processing item before completion is reported, and it
                // is also sent in the rb_btn log.
                psi.transaction_id = purchase.getOrderId();
                try
                {
                    JSONObject buylogDatum = new JSONObject();
                    {
                        buylogDatum.put("event", "rb_btn");
                        buylogDatum.put("uid", psi.item_uid);
                        buylogDatum.put("tid", purchase.getOrderId());
                        buylogDatum.put("sid", psi.store_item_id);
                        buylogDatum.put("time", SSWebLog.getStringTime());

                        SSWebLog.inst().addLog(buylogDatum.toString());
                    }
                }
                catch(JSONException e)
                {
                    SSLog.e(TAG, "", e);
                }


                // Consuming lets the countable item be bought again. The consume result is only
                // logged, and SUCCESS is reported on the main handler either way.
                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
                {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result)
                    {
                        SSLog.i(TAG, "consume after purchase : " + result.isSuccess());

                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.SUCCESS, null);
                                PurchaseManager.inst().loadPurchasedItemList();
                            }
                        });
                    }
                });
            }
        }
    };


    @Override
    public void purchase(PurchaseManager.ProcessingStoreItem iteminfo, JSONObject etcData) {
        // Only countable items are accepted; any other type throws before anything is shown.
        if (iteminfo.item_type != PurchaseManager.StoreItemType.COUNTABLE_ITEM) {
            throw new IllegalStateException("Only support countable item");
        }

        // The developer payload holds the item uid, the store name and the caller's extra data. A
        // put that fails is ignored, leaving a partial payload, which is stored on iteminfo and
        // passed to the purchase flow.
        JSONObject developer_payloadData = new JSONObject();

        try {
            developer_payloadData.put("uid", iteminfo.item_uid);
            developer_payloadData.put("store", "googlemarket");
            developer_payloadData.put("etcdata", etcData);
        }
        catch (Exception e) {}
        iteminfo.developer_payload = developer_payloadData.toString();

        PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_processing_purchase);

        // Asks the inventory query only about this one SKU.
        ArrayList<String> additionalSkus = new ArrayList<String>();
        additionalSkus.add(iteminfo.store_item_id);

        mHelper.queryInventoryAsync(false, additionalSkus, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                SSLog.d(TAG, "QueryInventory for consume finished.  result: " + result);

                // The query result is handled on the main thread, where the purchase flow is
                // launched.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (result.isSuccess()) {
                            Purchase item = inv.getPurchase(iteminfo.store_item_id);

                            // 결제 보류중인 항목이 없을때.
                            if (item == null)
                            {
                                // 구매창 실행
                                mHelper.launchPurchaseFlow(GoogleStoreForComico.this, iteminfo.store_item_id, RC_REQUEST,
                                        mPurchaseFinishedListener, iteminfo.developer_payload);
                            }
                            else
                            {
                                // 결제 보류중인 항목 처리
                                mHelper.consumeAsync(item, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(result.isSuccess()) {
                                                    // 구매창 실행
                                                    mHelper.launchPurchaseFlow(GoogleStoreForComico.this, iteminfo.store_item_id, RC_REQUEST,
                                                            mPurchaseFinishedListener, iteminfo.developer_payload);
                                                } else {
                                                    PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC, null);
                                                }
                                            }
                                        }, 200L);
                                    }
                                });
                            }

                        } else {
                            PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC, null);
                        }
                    }
                });
            }
        });
    }


    @Override
    public void restoreAll() {
        throw new IllegalStateException("Not support restoreAll()"); // 일단은 복구 지원하지 않는다.
    }



    @Override
    public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> c)
    {
        throw new IllegalStateException("Not support consume()");
    }



    @Override
    public void close()
    {
        // Finishing leads to onPause seeing isFinishing, which sends the one-time destroy callback
        // to PurchaseManager.
        finish();
    }

    @Override
    public void showProgressBar(String message)
    {
        mProgressBar.handleShowProgressBar(this, message);
    }

    @Override
    public void hideProgressBar()
    {
        mProgressBar.handleHideProgressBar();
    }

    @Override
    public boolean isShownProgressBar()
    {
        return mProgressBar.handleIsShownProgressBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        SSLog.i(TAG, "onSaveInstanceState");
        mProgressBar.handleOnSaveInstanceState(outState);

        // These keys are read back in onCreate. The setup state is stored by ordinal, so
        // reordering SetupState changes what a saved bundle restores.
        outState.putBoolean("mFlagOnStop", mFlagOnStop);
        outState.putInt("mSetupState", mSetupState.ordinal());

        // The helper's state is passed back to the IabHelper constructor in onCreate when the
        // activity is recreated.
        mHelper.saveState(outState);
    }

    @Override
    public void queryStoreItemInfo(Context context, Collection<String> storeItemIds, PurchaseManager.OnCompleteQueryStoreItemInfoListener listener)
    {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public Activity getOwnActivity() {
        return this;
    }
}
