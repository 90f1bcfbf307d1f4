/*
 * Checks SSUnityGamePermissions' permission notice. setUp registers one normal and one dangerous
 * platform permission with the shadow package manager and records each Unity callback name. Under
 * a Korean locale the dialog lists only the dangerous permission and sends OnClosePermissionDialog
 * on confirm. Under the default test locale no dialog appears and the callback is sent straight
 * away.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PermissionInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.sspermission.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSUnityGamePermissionsTest
{
    private final List<String> calls = new ArrayList<String>();
    private SSUnityGamePermissions perms;

    @Before
    public void setUp()
    {
        perms = SSUnityGamePermissions.sharedInstance();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // platform permissions: normal, dangerous
        String[] names = {"INTERNET", "WRITE_EXTERNAL_STORAGE"};
        // The loop index picks both the name and the protection level: 0 is normal and 1 is
        // dangerous.
        for (int level = 0; level < 2; level++) {
            PermissionInfo info = new PermissionInfo();
            info.name = "android.permission." + names[level];
            info.protectionLevel = level;
            // The label set here is the text the dialog's list shows.
            info.nonLocalizedLabel = names[level];
            shadowOf(act.getPackageManager()).addPermissionInfo(info);
        }
        perms.setActivity(act);
        perms.setUnityCBHandler(new SSUnityCBHandler() {
            public void CallFunc(String listener, String func, String param) {
                calls.add(func);
            }
        });
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanNoticeListsDangerousPermissionsUntilConfirmed()
    {
        perms.showPermissionDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing is reported while the dialog is still open.
        assertTrue(calls.isEmpty());
        ViewGroup list = (ViewGroup) dialog.findViewById(R.id.sspermission_list);
        // One row only, so the normal INTERNET permission is left out.
        assertEquals(1, list.getChildCount());
        assertEquals("WRITE_EXTERNAL_STORAGE", ((TextView) list.getChildAt(0)).getText().toString());

        dialog.findViewById(R.id.sspermission_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[OnClosePermissionDialog]", calls.toString());

        perms.showPermissionDialog();
        // A second call sends the close callback again at once and creates no new dialog, since
        // the latest dialog is still the first one.
        assertEquals(2, calls.size());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherLanguageClosesAtOnce()
    {
        perms.showPermissionDialog();
        // No dialog was ever created in this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("[OnClosePermissionDialog]", calls.toString());
    }
}
