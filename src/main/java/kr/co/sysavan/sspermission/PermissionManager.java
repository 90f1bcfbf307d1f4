/*
 * Collects the dangerous permissions that the app's own manifest requests, and tracks in
 * SharedPreferences whether the notice about them still needs to be shown. It is a lazily created
 * singleton that holds an Activity, so setActivity must come before initPermissionList,
 * checkLanguage or the dialog flag methods, since each of them uses that Activity.
 * initPermissionList fills the list that PermissionPopupDialog shows, so it must run before the
 * dialog is built.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;

/**
 * 앱 접근 권한 안내. 앱 매니페스트가 요청하는 위험 권한 목록과, 안내를 아직 보여줘야 하는지를
 * SharedPreferences 에 보관한다.
 */
public class PermissionManager
{
    private static final String PREF_NAME = "sspermission";
    private static final String KEY_SHOW_DIALOG = "show_permission_dialog";

    private static PermissionManager mInst = null;

    private Activity mAct = null;
    private ArrayList<PermissionInfo> mPermissionList = new ArrayList<PermissionInfo>();

    public static PermissionManager inst()
    {
        if (mInst == null) {
            mInst = new PermissionManager();
        }

        return mInst;
    }

    public void setActivity(Activity act)
    {
        mAct = act;
    }

    /**
     * 매니페스트가 요청하는 권한 중 위험 권한만 목록에 담는다.
     */
    public void initPermissionList()
    {
        // Cleared first, so a repeated call rebuilds the list instead of appending duplicates.
        mPermissionList.clear();
        PackageManager pm = mAct.getPackageManager();
        try {
            String[] requested = pm.getPackageInfo(mAct.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // A manifest that requests no permissions gives null here and leaves the list empty.
            if (requested == null) {
                return;
            }
            for (String name : requested) {
                // A name the system does not know is skipped, so one bad entry does not stop the
                // rest.
                try {
                    PermissionInfo info = pm.getPermissionInfo(name, 0);
                    // PROTECTION_MASK_BASE strips the flag bits from protectionLevel, so only the
                    // base level is compared; a dangerous permission that also carries flags still
                    // matches.
                    if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                        mPermissionList.add(info);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public ArrayList<PermissionInfo> getPermissionList()
    {
        // Returns the live list, not a copy; PermissionPopupDialog iterates it directly.
        return mPermissionList;
    }

    /**
     * 안내문은 한국어 안내이므로 기기 언어가 한국어일 때만 true.
     */
    public boolean checkLanguage()
    {
        return "ko".equals(mAct.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * 목록이 비어 있지 않고 아직 한 번도 확인하지 않았으면 true.
     */
    public boolean showPermissonDialog()
    {
        // The flag defaults to true, so the notice keeps showing until false is stored. An empty
        // list returns false whatever the flag holds.
        return !mPermissionList.isEmpty() && prefs().getBoolean(KEY_SHOW_DIALOG, true);
    }

    public void setShowPermissonDialog(boolean show)
    {
        // commit writes synchronously, so the stored choice is on disk when this returns.
        prefs().edit().putBoolean(KEY_SHOW_DIALOG, show).commit();
    }

    private SharedPreferences prefs()
    {
        return mAct.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
