package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.sspatcher.PurchaseStatus;
import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's side of in-app purchase. initialize() once with the store (IStoreImpl) and the store
 * items; then purchase, restoreAll or consume open the store activity, which sets up billing, runs
 * the operation and reports back here; the listener gets the result on the main thread after the
 * store activity is closed. One operation at a time.
 */
public class PurchaseManager
{
    private static final String TAG = "PurchaseManager";

    public static class StoreConfig
    {
        /** The game's Google Play public key (base64); purchases are checked against it. */
        public static String GoogleVendorPublicKey = "";
    }

    /** Progress texts shown by the store activity; a game may replace them. */
    public static class StringTable
    {
        public static String MSG_processing_purchase = "구매 처리 중입니다...";
        public static String MSG_processing_consume = "아이템 지급 중입니다...";
        public static String MSG_check_bought_history = "구매 내역 확인 중입니다...";
    }

    public enum ResultType
    {
        SUCCESS,
        SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_PURCHASE_CANCEL,
        ERROR_PURCHASED_ALREADY,
        ERROR_TIMEOUT,
        ERROR_ETC
    }

    public enum PublishingStore
    {
        GoogleStoreV3
    }

    public enum StoreItemType
    {
        /** consumed after it is given */
        COUNTABLE_ITEM,
        /** kept once bought */
        PERMANENT_ITEM
    }

    public static class StoreItem
    {
        public final String item_uid;
        public final String store_item_id;
        public final StoreItemType item_type;

        public StoreItem(String item_uid, String store_item_id, StoreItemType item_type)
        {
            this.item_uid = item_uid;
            this.store_item_id = store_item_id;
            this.item_type = item_type;
        }
    }

    /** The item of the running purchase. */
    public static class ProcessingStoreItem extends StoreItem
    {
        public String transaction_id;
        public String developer_payload;

        /**
         * transaction_id and developer_payload start null.
         */
        ProcessingStoreItem(StoreItem item)
        {
            super(item.item_uid, item.store_item_id, item.item_type);
        }
    }

    public static class PurchasedStoreItem
    {
        public final String store_item_id;
        public final int quantity;
        public final Date expiry_date;

        public PurchasedStoreItem(String store_item_id, int quantity, Date expiry_date)
        {
            this.store_item_id = store_item_id;
            this.quantity = quantity;
            this.expiry_date = expiry_date;
        }
    }

    public static class PurchasedHistoryItem
    {
        public final String transaction_id;
        public final String store_item_id;
        public String payload_data;
        public final String market_payload_data;
        public final String signature_data;

        public PurchasedHistoryItem(String transaction_id, String store_item_id, String payload_data,
                String market_payload_data, String signature_data)
        {
            this.transaction_id = transaction_id;
            this.store_item_id = store_item_id;
            this.payload_data = payload_data;
            this.market_payload_data = market_payload_data;
            this.signature_data = signature_data;
        }
    }

    /** A bought countable item the game has not been given yet. */
    public static class UnconsumedPurchasedItem
    {
        public final String transaction_id;
        public final String store_item_id;

        public UnconsumedPurchasedItem(PurchasedHistoryItem item)
        {
            transaction_id = item.transaction_id;
            store_item_id = item.store_item_id;
        }
    }

    public static class StoreItemInfoFromStore
    {
        public final String title;
        public final String price;
        /**
         * Price in millionths of the currency unit: 1.99 is 1990000.
         */
        public final long price_amount_micros;
        public final String price_currency_code;

        public StoreItemInfoFromStore(String title, String price, long price_amount_micros, String price_currency_code)
        {
            this.title = title;
            this.price = price;
            this.price_amount_micros = price_amount_micros;
            this.price_currency_code = price_currency_code;
        }
    }

    public interface OnCompleteQueryStoreItemInfoListener
    {
        /** infos: by store item id, the known ones only; null when the query failed. */
        void OnCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfoFromStore> infos);
    }

    public interface OnCompleteListener
    {
        void onComplete(ResultType result);
    }

    /** The store activity, as the manager drives it. */
    public interface IStoreActivity
    {
        void purchase(ProcessingStoreItem item, JSONObject etcData);
        void restoreAll();
        void consume(Collection<UnconsumedPurchasedItem> items);
        void queryStoreItemInfo(Context context, Collection<String> storeItemIds, OnCompleteQueryStoreItemInfoListener listener);
        void close();
        void showProgressBar(String text);
        void hideProgressBar();
        boolean isShownProgressBar();
        Activity getOwnActivity();
    }

    enum Operation
    {
        PURCHASE,
        RESTORE,
        CONSUME
    }

    /**
     * Created lazily on first inst() call and kept for the process.
     */
    private static PurchaseManager gInst;

    public static synchronized PurchaseManager inst()
    {
        if (gInst == null)
        {
            gInst = new PurchaseManager();
        }
        return gInst;
    }

    /**
     * Bound to the main looper, so every OnCompleteListener runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private IStoreImpl mStoreImpl;
    private DBBase mDB;
    private final HashMap<String, StoreItem> mStoreItems = new HashMap<String, StoreItem>();
    private Collection<PurchasedStoreItem> mPurchasedItems = new ArrayList<PurchasedStoreItem>();
    private String mAppReceiptType;
    private JSONArray mAppReceipt;

    private IStoreActivity mCurrentStoreActivity;
    private Operation mOperation;
    private OnCompleteListener mListener;
    private ProcessingStoreItem mProcessingStoreItem;
    private JSONObject mProcessingEtcData;
    private JSONObject mProcessingExtraOutputData;
    private Collection<UnconsumedPurchasedItem> mConsumingItems;

    /** The items the last consume gave; the store activity fills it. */
    public final ArrayList<UnconsumedPurchasedItem> mCompletedConsumedItems = new ArrayList<UnconsumedPurchasedItem>();

    public void initialize(Context context, IStoreImpl storeImpl, Collection<StoreItem> storeItems)
    {
        // Only the application context is kept, so no activity outlives its screen through this
        // field.
        mContext = context.getApplicationContext();
        mStoreImpl = storeImpl;
        mStoreItems.clear();
        for (StoreItem item : storeItems)
        {
            // Keyed by store_item_id; a later item with the same id replaces the earlier one.
            mStoreItems.put(item.store_item_id, item);
        }
        // The DB must exist before loadPurchasedItemList below, which reads from it.
        mDB = storeImpl.createDB(mContext);
        storeImpl.onInitializeFromApplciationStart(mContext);
        loadPurchasedItemList();
    }

    public StoreItem getStoreItem(String storeItemId)
    {
        return mStoreItems.get(storeItemId);
    }

    public DBBase getDatabase()
    {
        return mDB;
    }

    public void loadPurchasedItemList()
    {
        // Replaces the list with the one the DB returns; getPurchasedItemList hands out this same
        // collection.
        mPurchasedItems = mDB.getPurchasedItemList();
    }

    public Collection<PurchasedStoreItem> getPurchasedItemList()
    {
        return mPurchasedItems;
    }

    /**
     * The receipt is returned as given by getAppReceipt.
     */
    void setAppReceiptForPinkfongID(String receiptType, JSONArray receipt)
    {
        mAppReceiptType = receiptType;
        mAppReceipt = receipt;
    }

    public String getAppReceiptType()
    {
        return mAppReceiptType;
    }

    /** The signed purchases the DB holds, as StoreImpl_Main sent them (purchase data and signature each). */
    public JSONArray getAppReceipt()
    {
        return mAppReceipt;
    }

    /**
     * Buys the item. etcData goes into the purchase's developer payload; extraOutput, when given,
     * gets the purchase record (order id, token, signed data) on success.
     */
    public void purchase(Context context, StoreItem item, JSONObject etcData, JSONObject extraOutput, OnCompleteListener listener)
    {
        // These fields are read when the store activity reports initialization, not now.
        mProcessingStoreItem = new ProcessingStoreItem(item);
        mProcessingEtcData = etcData;
        mProcessingExtraOutputData = extraOutput;
        start(context, Operation.PURCHASE, listener);
    }

    /** Rebuilds the DB from what the store says is owned. */
    public void restoreAll(Context context, OnCompleteListener listener)
    {
        start(context, Operation.RESTORE, listener);
    }

    /** Consumes the DB's bought countable items; those consumed are in mCompletedConsumedItems. */
    public void consume(Context context, OnCompleteListener listener)
    {
        // The unconsumed items are taken from the DB at call time; later DB changes are not seen
        // by this consume.
        mConsumingItems = mDB.getUnconsumedPurchaseItem();
        start(context, Operation.CONSUME, listener);
    }

    /** Titles and prices from the store, without opening the store activity. */
    public void queryStoreItemInfo(Context context, Collection<String> storeItemIds, OnCompleteQueryStoreItemInfoListener listener)
    {
        IStoreActivity store;
        try
        {
            // The store activity class is created directly, not started, so it needs a public
            // no-argument constructor; any failure here reaches the listener as (false, null).
            store = (IStoreActivity) mStoreImpl.getStoreActivityClass(context).newInstance();
        }
        catch (Exception e)
        {
            SSLog.e(TAG, "queryStoreItemInfo", e);
            listener.OnCompleteQueryStoreItemInfo(false, null);
            return;
        }
        store.queryStoreItemInfo(context, storeItemIds, listener);
    }

    private void start(Context context, Operation operation, final OnCompleteListener listener)
    {
        // Only one operation at a time. A second call gets ERROR_ETC, posted so it never arrives
        // before this method returns, and the running operation is left as is.
        if (mOperation != null)
        {
            SSLog.e(TAG, "busy with " + mOperation);
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    listener.onComplete(ResultType.ERROR_ETC);
                }
            });
            return;
        }
        // Set before the activity starts, so onStoreActivityInitializeComplete finds the operation
        // to run.
        mOperation = operation;
        mListener = listener;
        Intent intent = new Intent(context, mStoreImpl.getStoreActivityClass(context));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void setCurrentIStoreActivity(IStoreActivity storeActivity)
    {
        mCurrentStoreActivity = storeActivity;
    }

    /** Billing is set up (or failed to): the pending operation runs on the store activity, after the caller returns. */
    public void onStoreActivityInitializeComplete()
    {
        // Posted so the operation runs after the store activity's caller returns. Store and
        // operation are read again at run time, so one that ended in between is skipped.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                IStoreActivity store = mCurrentStoreActivity;
                if (store == null || mOperation == null)
                {
                    return;
                }
                switch (mOperation)
                {
                    case PURCHASE:
                        store.purchase(mProcessingStoreItem, mProcessingEtcData);
                        break;
                    case RESTORE:
                        store.restoreAll();
                        break;
                    case CONSUME:
                        store.consume(mConsumingItems);
                        break;
                }
            }
        });
    }

    /** Ends the running operation: a bought or restored purchase makes the user paid; the store activity closes. */
    public void onStoreActivityProcessingComplete(final ResultType result, String message)
    {
        // Both captured before clearing, so the listener below is the one of the operation being
        // ended.
        final Operation operation = mOperation;
        final OnCompleteListener listener = mListener;
        // Already ended: a second report, such as the destroy after a normal completion, does
        // nothing, so each listener is told once.
        if (operation == null)
        {
            return;
        }
        SSLog.i(TAG, operation + " -> " + result + (message == null ? "" : " " + message));
        // Cleared before close(), so any later onStoreActivityDestory finds no operation and
        // reports nothing.
        mOperation = null;
        mListener = null;
        // Only a successful purchase or restore marks the user paid; a consume does not.
        if (result == ResultType.SUCCESS && operation != Operation.CONSUME)
        {
            PurchaseStatus.setPaidUser(mContext, true);
        }
        if (mCurrentStoreActivity != null)
        {
            mCurrentStoreActivity.hideProgressBar();
            mCurrentStoreActivity.close();
        }
        // The listener is posted, so it runs after the store activity has been told to close.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                if (listener != null)
                {
                    listener.onComplete(result);
                }
            }
        });
    }

    /** The store activity is gone; an operation it left unfinished ends with ERROR_ETC. */
    public void onStoreActivityDestory()
    {
        // Cleared first so the completion below does not try to close an activity that is already
        // gone.
        mCurrentStoreActivity = null;
        onStoreActivityProcessingComplete(ResultType.ERROR_ETC, "store activity closed");
    }

    public void showProgressBar(String text)
    {
        if (mCurrentStoreActivity != null)
        {
            mCurrentStoreActivity.showProgressBar(text);
        }
    }

    public void hideProgressBar()
    {
        if (mCurrentStoreActivity != null)
        {
            mCurrentStoreActivity.hideProgressBar();
        }
    }

    public ProcessingStoreItem getProcessingStoreItem()
    {
        return mProcessingStoreItem;
    }

    public JSONObject getProcessingExtraOutputData()
    {
        return mProcessingExtraOutputData;
    }
}
