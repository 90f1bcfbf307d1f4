package kr.co.sysavan.ssiap.googlemarketv3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What an inventory query found: the owned purchases and the asked products' details, by SKU. */
public class Inventory
{
    /**
     * Keyed by SKU, so each SKU holds at most one details entry and one purchase. A later put
     * replaces the earlier one.
     */
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    /**
     * Returns null for a SKU the query did not return.
     */
    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        // Returns a new list on each call, so changing it does not touch the inventory. Its order
        // follows the HashMap, not purchase time.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
