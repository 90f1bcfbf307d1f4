/*
 * Contract for one publishing store's integration: it supplies the store's database, its
 * PublishingStore value, the activity class to launch and an initialization hook.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;

import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.db.DBBase;

public interface IStoreImpl
{
    DBBase createDB(Context context);
    PublishingStore getPublishingStore();
    Class<?> getStoreActivityClass(Context context);

    //Application어디선가 onCreate가 불린다 (멀티프로세스때문에)
    void onInitializeFromApplciationStart(Context context);

}
