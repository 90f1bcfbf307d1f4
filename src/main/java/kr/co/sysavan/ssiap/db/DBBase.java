/*
 * Abstract purchase store that each billing flavour implements: current purchased items, the
 * history of purchased orders, a payload update for one history entry, and close. The
 * unconsumed-item lookup throws unless a subclass overrides it.
 */
package kr.co.sysavan.ssiap.db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager;

public abstract class DBBase
{
	public final static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Far-future date that DBForGoogleV3 passes when it builds each purchased item.
	 */
	public final static Date MAX_DATE = new Date( 3000, 12, 31 );
	
	public abstract Collection<PurchaseManager.PurchasedStoreItem> getPurchasedItemList();
	
	public abstract Collection<PurchaseManager.PurchasedHistoryItem> getPurchasedHistoryList();
	public abstract void updateEtcDataInPurchasedHistoryItem( final PurchaseManager.PurchasedHistoryItem historyItem );

	public ArrayList<PurchaseManager.UnconsumedPurchasedItem> getUnconsumedPurchaseItem()
	{
		throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
	}
	
	public abstract void close();
}
