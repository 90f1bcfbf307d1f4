/*
 * Returns the UnifiedStore activity class when the app's package declares exactly one resolvable
 * activity of that name and the class loads; otherwise returns null.
 */
package kr.co.sysavan.ssiap;

import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

class StoreImplUtil
{
	static Class<?> getUnifiedStoreClass( final Context appContext )
	{
		Intent intent = new Intent();
		intent.setClassName( appContext, "kr.co.sysavan.ssiap.UnifiedStore" );
		
		List<ResolveInfo> unifiedResolveInfos = appContext.getPackageManager().queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
		// Zero matches, several matches or a failed class load all fall through to null.
		if( unifiedResolveInfos.size() == 1 )
		{
			try
			{
				return Class.forName( "kr.co.sysavan.ssiap.UnifiedStore" );
			}
			catch( Exception e )
			{
				// class not loadable: fall through and report no unified store
			}
		}
		return null;
	}
}
