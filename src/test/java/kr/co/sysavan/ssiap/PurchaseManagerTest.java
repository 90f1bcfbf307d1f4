/*
 * Exercises PurchaseManager against a bound BillingServiceStub, with a local GameServerStub
 * receiving event logs. setUp clears the singleton, makes the billing bind intent resolve to the
 * stub, adopts the stub's public key so its signatures verify, and initializes with a countable
 * and a permanent item. Each operation starts a GoogleStoreV3 activity: open() builds it from the
 * started intent and idles, and the outcome reaches onComplete, which await polls. The tests cover
 * buying, each failure kind, restore, consume and price queries.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStub;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import gameserver.GameServerStub;
import kr.co.sysavan.TestSupport;
import kr.co.sysavan.ssiap.PurchaseManager.*;
import kr.co.sysavan.ssiap.db.DBForGoogleV3;
import kr.co.sysavan.sspatcher.PurchaseStatus;
import kr.co.sysavan.sspatcher.SSServerUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static kr.co.sysavan.ssiap.PurchaseManager.ResultType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest implements OnCompleteListener
{
    /**
     * Countable versus permanent matters: consume removes only the countable coin.
     */
    static final StoreItem COIN = new StoreItem("c1", "coin", StoreItemType.COUNTABLE_ITEM);
    static final StoreItem NOADS = new StoreItem("n1", "noads", StoreItemType.PERMANENT_ITEM);
    static final ComponentName CN = new ComponentName("com.android.vending", "Billing");

    Application app;
    BillingServiceStub billing;
    GameServerStub server;
    GoogleStoreV3 store;
    /**
     * volatile so the value written by the completion callback is seen by the polling in await.
     */
    volatile ResultType result;
    volatile Map<String, StoreItemInfoFromStore> infos;

    public void onComplete(ResultType r)
    {
        result = r;
    }

    @Before
    public void setUp() throws Exception
    {
        // Cleared so initialize builds a fresh manager for each test.
        TestSupport.setStatic(PurchaseManager.class, "gInst", null);
        app = RuntimeEnvironment.getApplication();
        server = new GameServerStub(Files.createTempDirectory("log").toFile());
        server.start();
        System.setProperty(SSServerUrl.PROPERTY, server.baseUrl());
        billing = Robolectric.setupService(BillingServiceStub.class);
        // The micro amount equals the displayed price, at one million units per won.
        billing.addProduct("coin", "Coins", "₩1,200", 1200000000L, "KRW");
        billing.addProduct("noads", "No Ads", "₩3,300", 3300000000L, "KRW");
        // The service entry and intent filter let the bind intent resolve to CN, and the next line
        // returns the stub's binder for it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(CN);
        shadowOf(app.getPackageManager()).addIntentFilterForService(CN, new IntentFilter(BillingServiceStub.ACTION_BIND));
        shadowOf(app).setComponentNameAndServiceForBindService(CN, billing.onBind(null));
        // Must match the stub's signing key. purchaseFailures swaps in another instance's key to
        // make verification fail.
        StoreConfig.GoogleVendorPublicKey = billing.getPublicKey();
        PurchaseManager.inst().initialize(app, new StoreImpl_Main(), Arrays.asList(COIN, NOADS));
    }

    @After
    public void tearDown()
    {
        System.clearProperty(SSServerUrl.PROPERTY);
        server.stop();
    }

    /** Opens the store activity the manager started and lets it set up and run the operation. */
    void open()
    {
        // getNextStartedActivity consumes the intent the manager started, so open must follow each
        // operation exactly once.
        store = Robolectric.buildActivity(GoogleStoreV3.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ResultType await() throws Exception
    {
        TestSupport.idleUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return result != null;
            }
        });
        ResultType r = result;
        // Reset so the next await waits for a new callback instead of returning a stale result.
        result = null;
        return r;
    }

    void buy(StoreItem item, JSONObject extra) throws Exception
    {
        // The stage value ends up in the payload's etcdata, and extra receives the transaction id
        // under "tid".
        PurchaseManager.inst().purchase(app, item, new JSONObject().put("stage", 3), extra, this);
        open();
    }

    DBForGoogleV3 db()
    {
        return (DBForGoogleV3) PurchaseManager.inst().getDatabase();
    }

    /**
     * Scans every body posted to the server for a matching "event" field.
     */
    boolean logged(final String event) throws Exception
    {
        for (GameServerStub.Posted p : server.posted())
        {
            if (new JSONObject(p.body).getString("event").equals(event))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void purchase() throws Exception
    {
        JSONObject extra = new JSONObject();
        buy(COIN, extra);
        // A pending intent-sender request shows the purchase flow was launched.
        assertNotNull(shadowOf(store).getLastIntentSenderRequest());
        store.onActivityResult(GoogleStoreV3.RC_REQUEST, Activity.RESULT_OK, billing.completePurchase());
        assertEquals(SUCCESS, await());
        assertTrue(store.isFinishing());
        PurchasedHistoryItem bought = db().getPurchasedHistoryList().iterator().next();
        assertEquals("coin", bought.store_item_id);
        assertEquals(3, new JSONObject(bought.payload_data).getJSONObject("etcdata").getInt("stage"));
        assertEquals(bought.transaction_id, extra.getString("tid"));
        assertEquals("coin", PurchaseManager.inst().getPurchasedItemList().iterator().next().store_item_id);
        // The receipt holds one entry for the single purchase.
        assertEquals(1, PurchaseManager.inst().getAppReceipt().length());
        assertTrue(PurchaseStatus.isPaidUser(app));
        // Logging reaches the server asynchronously, so the check polls until the event is posted.
        TestSupport.idleUntil(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return logged("rb_btn");
            }
        });
    }

    @Test
    public void purchaseFailures() throws Exception
    {
        buy(COIN, null);
        store.onActivityResult(GoogleStoreV3.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(ERROR_PURCHASE_CANCEL, await());

        // Owning noads beforehand makes the purchase fail as already bought, yet the owned item is
        // still recorded.
        billing.grant("noads");
        buy(NOADS, null);
        assertEquals(ERROR_PURCHASED_ALREADY, await());
        assertEquals("noads", PurchaseManager.inst().getPurchasedItemList().iterator().next().store_item_id);

        // A key from a different stub instance cannot verify the signature, so the purchase ends
        // in ERROR_ETC. History keeps only the earlier noads entry.
        StoreConfig.GoogleVendorPublicKey = new BillingServiceStub().getPublicKey();
        buy(COIN, null);
        store.onActivityResult(GoogleStoreV3.RC_REQUEST, Activity.RESULT_OK, billing.completePurchase());
        assertEquals(ERROR_ETC, await());
        assertEquals(1, db().getPurchasedHistoryList().size());
        assertFalse(PurchaseStatus.isPaidUser(app));

        // With the service removed, binding cannot resolve and the operation fails.
        shadowOf(app.getPackageManager()).removeService(CN);
        buy(COIN, null);
        assertEquals(ERROR_ETC, await());
    }

    @Test
    public void restore() throws Exception
    {
        PurchaseManager.inst().restoreAll(app, this);
        open();
        // Restoring with nothing owned succeeds but reports no purchased item and leaves the user
        // unpaid.
        assertEquals(SUCCESS_BUT_NO_PURCHASED_ITEM, await());
        assertFalse(PurchaseStatus.isPaidUser(app));

        billing.grant("coin");
        billing.grant("noads");
        PurchaseManager.inst().restoreAll(app, this);
        open();
        assertEquals(SUCCESS, await());
        assertEquals(2, PurchaseManager.inst().getPurchasedItemList().size());
        assertTrue(PurchaseStatus.isPaidUser(app));
    }

    @Test
    public void consume() throws Exception
    {
        billing.grant("coin");
        billing.grant("noads");
        PurchaseManager.inst().restoreAll(app, this);
        open();
        assertEquals(SUCCESS, await());

        PurchaseManager.inst().consume(app, this);
        open();
        assertEquals(SUCCESS, await());
        // Only the countable coin is consumed; the permanent noads remains in the purchase
        // history.
        assertEquals("coin", PurchaseManager.inst().mCompletedConsumedItems.get(0).store_item_id);
        assertEquals(1, PurchaseManager.inst().mCompletedConsumedItems.size());
        assertEquals("noads", db().getPurchasedHistoryList().iterator().next().store_item_id);
        assertEquals(1, db().getPurchasedHistoryList().size());
    }

    @Test
    public void queryPrices() throws Exception
    {
        PurchaseManager.inst().queryStoreItemInfo(app, Arrays.asList("coin", "nope"), new OnCompleteQueryStoreItemInfoListener()
        {
            public void OnCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfoFromStore> m)
            {
                infos = m;
            }
        });
        TestSupport.idleUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return infos != null;
            }
        });
        assertEquals("Coins", infos.get("coin").title);
        assertEquals("₩1,200", infos.get("coin").price);
        // The unknown "nope" id is left out of the result map.
        assertEquals(1, infos.size());
    }
}
