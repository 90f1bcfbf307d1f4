/*
 * SQLite store for Google Play v3 purchases, with two tables. The history table has one row per
 * order, keyed by order id, holding its state ordinal, payloads and signature. The purchased table
 * has one row per product, holding the count of that product's PURCHASED orders. updatePurchase
 * and deletePurchase change history and then recount the product, so purchased stays in step with
 * history only when changes go through these two methods. Readers turn rows into PurchaseManager
 * items, and getUnconsumedPurchaseItem also consults PurchaseManager's catalogue to keep only
 * countable products. The database is opened writable in the constructor.
 */
package kr.co.sysavan.ssiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedHistoryItem;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemType;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;
import kr.co.sysavan.ssiap.googlemarketv3.Consts.PurchaseState;
import kr.co.sysavan.sspatcher.SSLog;

public class DBForGoogleV3 extends DBBase
{
	private static final String TAG = "DBForGoogleV3";

	private static final String DATABASE_NAME = "ssiapforgoogle.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so onCreate and
	 * onUpgrade must then both yield the same schema.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	
	/**
	 * The order id is stored in the _id column, so it is the history table's text primary key.
	 */
	static final String HISTORY_ORDER_ID_COL = BaseColumns._ID;
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_STATE_COL = "state";
	static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
	static final String HISTORY_MARKET_PAYLOAD_COL = "marketPayload";
	static final String HISTORY_SIGNATURE_COL = "signature";
	
	/**
	 * The cursor indexes used below follow this order: 0 order id, 1 product id, 2 state, 4
	 * developer payload, 5 market payload, 6 signature.
	 */
	private static final String[] HISTORY_COLUMNS = {
		HISTORY_ORDER_ID_COL,
		HISTORY_PRODUCT_ID_COL,
		HISTORY_STATE_COL,
		HISTORY_PURCHASE_TIME_COL,
		HISTORY_DEVELOPER_PAYLOAD_COL,
		HISTORY_MARKET_PAYLOAD_COL,
		HISTORY_SIGNATURE_COL,
	};
	
	/**
	 * The purchased table also keys on _id, which here holds the product id.
	 */
	static final String PURCHASED_PRODUCT_ID_COL = BaseColumns._ID;
	static final String PURCHASED_QUANTITY_COL = "quantity";
	
	private static final String[] PURCHASED_COLUMNS = {
		PURCHASED_PRODUCT_ID_COL,
		PURCHASED_QUANTITY_COL
	};

	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{

		public DatabaseHelper( Context context )
		{
			super( context, DATABASE_NAME, null, DATABASE_VERSION );
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			createPurchaseTable( db );
		}

		/**
		 * The steps are cumulative, not exclusive, so a version 1 file gets both columns in turn
		 * and a version 2 file gets only the signature column; each added column defaults to an
		 * empty string for old rows.
		 */
		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			// Purchase state db 버젼 업그레이드 정책정의

			if( oldVersion < 2 )
			{
				SSLog.d( TAG, String.format( Locale.US, "db upgrade %d->%d", oldVersion, 2 ) );
				db.execSQL( "ALTER TABLE " + PURCHASE_HISTORY_TABLE_NAME + " ADD COLUMN "
						+ HISTORY_MARKET_PAYLOAD_COL + " TEXT " + "DEFAULT '' " );
			}

			if( oldVersion < 3 )
			{
				SSLog.d( TAG, String.format( Locale.US, "db upgrade %d->%d", oldVersion, 3 ) );
				db.execSQL( "ALTER TABLE " + PURCHASE_HISTORY_TABLE_NAME + " ADD COLUMN "
						+ HISTORY_SIGNATURE_COL + " TEXT " + "DEFAULT '' " );
			}
		}

		/**
		 * Builds version 3 directly, including both columns that onUpgrade adds to older files.
		 */
		private void createPurchaseTable( SQLiteDatabase db )
		{
			// 버전 up할 때마다 수정할 것. 이 부분 코드 중복이 너무 심함. 개선방법 고려할 것.
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
					+ HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
					+ HISTORY_STATE_COL + " INTEGER, "
					+ HISTORY_PRODUCT_ID_COL + " TEXT, "
					+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
					+ HISTORY_MARKET_PAYLOAD_COL + " TEXT DEFAULT '', "
					+ HISTORY_SIGNATURE_COL + " TEXT DEFAULT '', "
					+ HISTORY_PURCHASE_TIME_COL + " INTEGER" 
					+ ")");
			
			db.execSQL( "CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
					+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
					+ PURCHASED_QUANTITY_COL + " INTEGER" 
					+ ")");
		}
	}

	public DBForGoogleV3( Context context )
	{
		mDatabaseHelper = new DatabaseHelper( context );
		
    	// Opening here runs onCreate or onUpgrade as needed before any query, and the handle lives
    	// as long as this object.
    	mDb = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * Releases the SQLite database resources.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		mDatabaseHelper.close();

		super.finalize();
	}

	private void insertOrder(String orderId,
			String productId,
			PurchaseState purchaseState,
			long purchaseTime,
			String purchasePayload,
			String marketPayload,
			String signature)
	{
		ContentValues values = new ContentValues();
		values.put(HISTORY_ORDER_ID_COL, orderId);
		values.put(HISTORY_PRODUCT_ID_COL, productId);
		// State is stored as its ordinal; PurchaseState.valueOf reads it back and turns any
		// out-of-range number into CANCELED.
		values.put(HISTORY_STATE_COL, purchaseState.ordinal());
		values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, purchasePayload);
		values.put(HISTORY_MARKET_PAYLOAD_COL, marketPayload);
		values.put(HISTORY_SIGNATURE_COL, signature );

		// replace deletes any existing row with the same order id before inserting, so reporting
		// an order again overwrites its state and payloads rather than adding a second row.
		mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null /* nullColumnHack */,
				values);
	}

	private void deleteOrder( String orderId )
	{
		mDb.delete( PURCHASE_HISTORY_TABLE_NAME, HISTORY_ORDER_ID_COL + "=?",
				new String[] { orderId } );
	}

	private void updatePurchasedItem( String productId,
			int quantity )
	{
		// A count of zero removes the product's row instead of storing 0, so getPurchasedItemList
		// lists only products with at least one purchased order.
		if( quantity == 0 )
		{
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME,
					PURCHASED_PRODUCT_ID_COL + "=?",
					new String[] {
						productId
					});
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put( PURCHASED_PRODUCT_ID_COL, productId );
			values.put( PURCHASED_QUANTITY_COL, quantity );
			
			mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values );
		}
	}

	/**
	 * Inserts or replaces the given order in the history table and refreshes
	 * the purchased quantity of its product.
	 * 
	 * @param orderId
	 *            the order ID
	 * @param productId
	 *            the product ID
	 * @param state
	 *            the purchase state of the order
	 * @return the number of purchased orders of the product
	 */
	public synchronized int updatePurchase(String orderId,
            String productId,
            PurchaseState state,
            long purchaseTime,
            String purchasePayload,
            String marketPayload,
            String signature )
	{
		// The history write comes first so the recount below already sees this order's new state.
		insertOrder( orderId, productId, state, purchaseTime, purchasePayload, marketPayload, signature );
		
		// num구매 계산 필요함,.
		Cursor curItemsByProdId = mDb.query(PURCHASE_HISTORY_TABLE_NAME,
				HISTORY_COLUMNS,
				HISTORY_PRODUCT_ID_COL + "=?",
				new String[] { productId },
				null /* groupBy */,
				null /* having */,
				null /* orderBy */,
				null /* limit */);
		 
		// A null cursor returns 0 and leaves the purchased row unchanged.
		if( curItemsByProdId == null )
			return 0;
			
		try
		{
			int productNum = 0;
			while( curItemsByProdId.moveToNext() )
			{
				// Column 2 is the state; for example, orders A PURCHASED and B REFUNDED for
				// product p give productNum 1, stored as (p, 1).
				PurchaseState pstate = PurchaseState.valueOf( curItemsByProdId.getInt( 2 ) );
				if( pstate == PurchaseState.PURCHASED )
				{
					++productNum;
				}
			}
			updatePurchasedItem( productId, productNum );
			
			return productNum;
		}
		finally
		{
			if( curItemsByProdId != null )
				curItemsByProdId.close();
		}
	}


	
	/**
	 * Removes one order and recounts its product the same way as updatePurchase; if that was the
	 * last PURCHASED order, the product's purchased row is deleted. The caller must pass the
	 * order's own product id, since only that product is recounted.
	 */
	public synchronized void deletePurchase( String orderId,
			String productId )
	{
		deleteOrder( orderId );

		Cursor curItemsByProdId = mDb.query(PURCHASE_HISTORY_TABLE_NAME,
				HISTORY_COLUMNS,
				HISTORY_PRODUCT_ID_COL + "=?",
				new String[] { productId },
				null /* groupBy */,
				null /* having */,
				null /* orderBy */,
				null /* limit */);
		if( curItemsByProdId == null )
			return;
		
		try
		{
			int productNum = 0;
			while( curItemsByProdId.moveToNext() )
			{
				PurchaseState pstate = PurchaseState.valueOf( curItemsByProdId.getInt( 2 ) );
				if( pstate == PurchaseState.PURCHASED )
				{
					++productNum;
				}
			}
			updatePurchasedItem( productId, productNum );
		}
		finally
		{
			if( curItemsByProdId != null )
				curItemsByProdId.close();
		}
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor queryAllPurchasedItems()
	{
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, 
				PURCHASED_COLUMNS,
				null /* selection */,
				null /*selectionArgs*/,
				null /* groupBy */,
				null /* having */,
				null /* orderBy */);
	}

	@Override
    public Collection<PurchasedStoreItem> getPurchasedItemList()
    {
		Collection<PurchasedStoreItem> purchasedItemList = new ArrayList<PurchasedStoreItem>();

		Cursor c = queryAllPurchasedItems();
		while( c.moveToNext() )
		{
			// Column 0 is the product id and column 1 the stored count; every item gets MAX_DATE.
			purchasedItemList.add( new PurchasedStoreItem( c.getString( 0 ), c.getInt( 1), MAX_DATE) );
		}
		c.close();
		
		return purchasedItemList;
    }
	
	@Override
	public Collection<PurchasedHistoryItem> getPurchasedHistoryList()
	{
		Collection<PurchasedHistoryItem> purchasedHistoryList = new ArrayList<PurchasedHistoryItem>();

		Cursor c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, 
				HISTORY_COLUMNS, 
				null, 
				null, 
				null, 
				null,
				null);

		while( c.moveToNext() )
		{
			// Only PURCHASED history rows are returned; canceled, refunded and unknown states are
			// skipped.
			PurchaseState pstate = PurchaseState.valueOf( c.getInt( 2 ) );
			if( pstate == PurchaseState.PURCHASED )
			{
				// The first three arguments are the order id, product id and developer payload,
				// read from indexes 0, 1 and 4.
				purchasedHistoryList.add( new PurchasedHistoryItem(
						c.getString( 0 ), 
						c.getString( 1 ), 
						c.getString( 4 ), 
						c.getString( 5 ), // market payload
						c.getString( 6 )  //signature 
						) );
			}
		}
		c.close();
		
		return purchasedHistoryList;
	}
	
	@Override 
	public void updateEtcDataInPurchasedHistoryItem( final PurchasedHistoryItem item )
	{
		ContentValues values = new ContentValues();
		values.put( HISTORY_DEVELOPER_PAYLOAD_COL, item.payload_data );
		
		// Only the developer payload of the row whose order id equals the item's transaction id is
		// rewritten; no row changes if none matches, and purchased counts stay as they were.
		mDb.update( PURCHASE_HISTORY_TABLE_NAME, values, HISTORY_ORDER_ID_COL + " = ?", new String[] { String.valueOf( item.transaction_id ) } );
	}

	@Override
	public void close()
	{
		// DB close를 직접 호출해 주는게 좋을까? 아니면, instance에서 개별 access해야, 직접 close하지 않는게 좋을까?
	}

	/**
	 * Empties both tables but keeps the schema.
	 */
	public void deleteAll()
	{
		mDb.delete( PURCHASE_HISTORY_TABLE_NAME, null, null );
		mDb.delete( PURCHASED_ITEMS_TABLE_NAME, null, null );
	}
	
	@Override
	public ArrayList<UnconsumedPurchasedItem> getUnconsumedPurchaseItem()
	{
		ArrayList<UnconsumedPurchasedItem> retItems = new ArrayList<UnconsumedPurchasedItem>();
		
		Collection<PurchasedHistoryItem> purchasedHistoryItems = getPurchasedHistoryList();
		
		for( PurchasedHistoryItem item : purchasedHistoryItems )
		{
			// A history item counts as unconsumed only when PurchaseManager knows its product and
			// marks it COUNTABLE_ITEM; unknown products are left out.
			StoreItem storeItem = PurchaseManager.inst().getStoreItem( item.store_item_id );
			if( storeItem != null
				&& storeItem.item_type == StoreItemType.COUNTABLE_ITEM )
			{
				retItems.add( new UnconsumedPurchasedItem( item ) );
			}
		}

		return retItems;
	}
}
