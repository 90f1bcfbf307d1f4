/*
 * Google Play Billing v3 flavour of IStoreImpl. It picks the activity that runs purchases and
 * builds the Google v3 purchase database. At app start it turns the PURCHASED rows of that
 * database's history into a JSON receipt array and hands it to PurchaseManager. The receipt
 * refresh opens its own database instance rather than sharing one.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Collection;

import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedHistoryItem;
import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForGoogleV3;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreImpl_Main extends Activity implements IStoreImpl
{
	static final String RECEIPT_TYPE_GOOGLEPLAY_IAB_V3 = "googleplay_iab_v3";
	
	@Override
	public Class<?> getStoreActivityClass( final Context context )
	{
		// A resolvable UnifiedStore activity takes precedence, and GoogleStoreV3 is the fallback.
		Class<?> unifiedClass = StoreImplUtil.getUnifiedStoreClass( context );
		if( unifiedClass != null )
			return unifiedClass;
		return GoogleStoreV3.class;
	}
	
	@Override
	public DBBase createDB( final Context context )
	{
		return new DBForGoogleV3( context.getApplicationContext() );
	}

	@Override
	public void onInitializeFromApplciationStart( Context appContext )
	{
		refreshReceiptForPinkfongID( appContext );
	}

	@Override
	public PublishingStore getPublishingStore()
	{
		return PublishingStore.GoogleStoreV3;
	}
	
	static void refreshReceiptForPinkfongID( final Context context )
	{
		DBForGoogleV3 db = new DBForGoogleV3( context.getApplicationContext() );
		
		Collection<PurchasedHistoryItem> purchasedItemList = db.getPurchasedHistoryList();

		JSONArray receiptJsonData = new JSONArray();
		
		for( PurchasedHistoryItem item : purchasedItemList )
		{
			JSONObject jObj = new JSONObject();

			// An item whose fields fail to go into JSON is logged and left out of the array while
			// the loop carries on; an empty history still sends an empty array.
			try
			{
				jObj.put( "INAPP_DATA_SIGNATURE", item.signature_data );
				jObj.put( "INAPP_PURCHASE_DATA", item.market_payload_data );
				
				receiptJsonData.put( jObj );
			}
			catch( Exception e )
			{
				Log.e( "PurchaseManager", "", e );
			}
		}

		PurchaseManager.inst().setAppReceiptForPinkfongID( RECEIPT_TYPE_GOOGLEPLAY_IAB_V3, receiptJsonData );
	}
}
