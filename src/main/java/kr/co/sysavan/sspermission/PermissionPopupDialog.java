/*
 * Builds a dialog from the sspermission layout, adds one TextView for each permission in
 * PermissionManager's current list, and passes the confirm button's clicks to the caller's
 * listener. initPermissionList must have run first, or the dialog shows no lines. The dialog does
 * not close itself on confirm; that is left to the listener.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 앱 접근 권한 안내 팝업. PermissionManager 의 권한 목록을 한 줄씩 보여주고, 확인 버튼은
 * 넘겨받은 listener 를 호출한다.
 */
public class PermissionPopupDialog extends Dialog
{
    public PermissionPopupDialog(Activity activity, View.OnClickListener listener)
    {
        super(activity);
        setTitle(R.string.sspermission_title);
        setContentView(R.layout.sspermission_dlg);

        PackageManager pm = activity.getPackageManager();
        LinearLayout list = findViewById(R.id.sspermission_list);
        for (PermissionInfo info : PermissionManager.inst().getPermissionList()) {
            TextView line = new TextView(activity);
            // loadLabel gives the permission's display label, falling back to its name when it has
            // none.
            line.setText(info.loadLabel(pm));
            list.addView(line);
        }
        findViewById(R.id.sspermission_confirm).setOnClickListener(listener);
    }
}
