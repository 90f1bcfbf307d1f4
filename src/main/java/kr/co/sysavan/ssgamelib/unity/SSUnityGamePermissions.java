/*
 * Shows the permission popup for a Unity game and tells the Unity listener when that step is over.
 * showPermissionDialog hands the stored activity to PermissionManager and loads its permission
 * list. It then either shows a dialog that cannot be cancelled or skips the dialog. Every path
 * ends with an OnClosePermissionDialog call to the listener, and in the dialog path that call
 * comes only after the button is clicked. setActivity must be called before showPermissionDialog.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.app.Activity;
import android.view.View;

import kr.co.sysavan.sspermission.PermissionManager;
import kr.co.sysavan.sspermission.PermissionPopupDialog;

public class SSUnityGamePermissions
{
    private static SSUnityGamePermissions mInst = null;

    /**
     * Kept as a field so the click listener can dismiss the same dialog it belongs to.
     */
    private PermissionPopupDialog mPermissionDialog;

    private String mUnityListener = null;
    private SSUnityCBHandler mUnityCBHandler = null;
    private Activity mAct = null;


    public static SSUnityGamePermissions sharedInstance()
    {
        if (mInst == null) {
            mInst = new SSUnityGamePermissions();
        }

        return mInst;
    }

    public void setUnityCBHandler(SSUnityCBHandler handlerObj)
    {
        mUnityCBHandler = handlerObj;
    }

    public void setUnityListener(String strListener)
    {
        mUnityListener = strListener;
    }

    public void setActivity(Activity act)
    {
        mAct = act;
    }

    public void showPermissionDialog()
    {
        // The activity and the permission list are set up before checkLanguage and
        // showPermissonDialog are queried.
        PermissionManager.inst().setActivity(mAct);
        PermissionManager.inst().initPermissionList();

        if (PermissionManager.inst().checkLanguage()) {
            if (PermissionManager.inst().showPermissonDialog()) {
                mPermissionDialog = new PermissionPopupDialog(mAct, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click clears the manager's show flag, closes the dialog and only
                        // then notifies the listener.
                        PermissionManager.inst().setShowPermissonDialog(false);
                        mPermissionDialog.dismiss();
                        if (mUnityCBHandler != null) mUnityCBHandler.CallFunc(mUnityListener, "OnClosePermissionDialog", "");
                    }
                });
                // The dialog cannot be cancelled, so the back key cannot close it; the click is
                // the only way this branch reaches OnClosePermissionDialog.
                mPermissionDialog.setCancelable(false);
                mPermissionDialog.show();
            } else {
                // The skip paths notify the listener right away, so the Unity side waits on the
                // same callback whether or not a dialog appeared.
                if (mUnityCBHandler != null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "OnClosePermissionDialog", "");
                }
            }
        } else {
            if (mUnityCBHandler != null) {
                mUnityCBHandler.CallFunc(mUnityListener, "OnClosePermissionDialog", "");
            }
        }
    }

}
