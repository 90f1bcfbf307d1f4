/*
 * Bridges a native patcher to a Unity listener. sharedInstance lazily creates one instance, and on
 * that first creation it registers a handler with SSGamePatcher. The handler turns each patcher
 * event into a CallFunc on the current callback handler, passing the listener name, a Unity method
 * name and one string argument. The handler and listener fields are read each time an event fires,
 * so they may be set before or after sharedInstance, and events that arrive while no callback
 * handler is set are dropped. The remaining public methods forward straight to SSGamePatcher
 * static calls.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import kr.co.sysavan.SSGamePatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGamePatcher
{
    /**
     * Built on the first sharedInstance call and reused after that.
     */
    private static SSUnityGamePatcher mInst = null;

    private String mUnityListener = null;
    private SSUnityCBHandler mUnityCBHandler = null;
    private Activity mAct = null;

    /**
     * initHandler runs only when the instance is first built, so the patcher handler is registered
     * once per loaded class.
     */
    public static SSUnityGamePatcher sharedInstance()
    {
        if (mInst == null) {
            mInst = new SSUnityGamePatcher();
            mInst.initHandler();
        }

        return mInst;
    }

    void initHandler()
    {
        // Unity mode is turned on before the handler is registered, so events are routed to it
        // from the start.
        SSGamePatcher.setUnityMode(true);
        SSGamePatcher.setUnityHandler(new SSGamePatcher.SSGamePatcherUnityHandler() {
            @Override
            public void onUnityPatchComplete() {
                // A final "100" status is sent before the completion call, so the listener sees
                // full progress even if the last status update reported less.
                if (mUnityCBHandler != null) mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherDownloadStatus", "100");

                if (mUnityCBHandler != null) mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherPatchComplete", "");
            }

            @Override
            public void onUnityNotiDownloadStatus(int sent, int allcount) {
                // Zero or negative totals are treated as 1 to avoid dividing by zero, so 0 sent of
                // 0 reports "0.0".
                if (allcount <= 0) allcount = 1;

                // The result is a percentage in float text form and is not clamped: 3 of 4 gives
                // 0.75, which is sent as "75.0", and sent above allcount gives more than 100.
                float val = (float)sent / allcount;
                String s = String.valueOf(val*100);
                if (mUnityCBHandler != null) mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherDownloadStatus", s);
            }

            @Override
            public void onUnityFirstTimeAppInstall() {
                if (mUnityCBHandler != null) mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherFirstTimeAppInstall", "");
            }

            @Override
            public void onUnityEventPopupClosed(boolean byLinkClicked) {
                // The Unity side receives "1" when the popup closed through its link and "0"
                // otherwise.
                String flag = "0";
                if(byLinkClicked == true)
                {
                    flag = "1";
                }
                else
                {
                    flag = "0";
                }

                if (mUnityCBHandler != null) mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherEventPopupClosed", flag);
            }

            @Override
            public void onUnityCheckToBeUpdatedFileUnity(String fileName) {
                if (mUnityCBHandler != null) mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherCheckToBeUpdatedFileUnity", fileName);
            }
        });
    }

    public void setUnityCBHandler(SSUnityCBHandler handlerObj)
    {
        mUnityCBHandler = handlerObj;
    }

    public void setUnityListener(String strListener)
    {
        mUnityListener = strListener;
    }

    /**
     * Reads the cmsId and appId keys from the JSON text, using an empty string for a missing key;
     * malformed JSON makes the method return without initializing anything.
     */
    public void initPatcher(String strFuncParam)
    {
        try {
            JSONObject obj = new JSONObject(strFuncParam);
            SSGamePatcher.initPatcher(obj.optString("cmsId", ""), obj.optString("appId", ""));
            SSGamePatcher.setUnityMode(true);

        } catch (JSONException e) {
            return;
        }
    }

    public boolean isPatchFileExist(String strFuncParam)
    {
        return SSGamePatcher.isPatchFileExist(strFuncParam);
    }

    public String getPatchFilePath(String strFuncParam)
    {
        return SSGamePatcher.getPatchFilePath(strFuncParam);
    }

    public String getTextDataFromUrl(String strFuncParam)
    {
        return SSGamePatcher.getTextDataFromUrl(strFuncParam);
    }

    public String getListConfig()
    {
        return SSGamePatcher.getListConfig();
    }

    public void showEvents()
    {
        SSGamePatcher.showEvents();
    }

    public String calcMD5(String strFuncParam) {
        return SSGamePatcher.calcMD5(strFuncParam);
    }

    public void setUnityMode(boolean flag) {
        SSGamePatcher.setUnityMode(flag);
    }

    public void resumeCheckToBeUpdatedFile(String strFuncParam)
    {
        SSGamePatcher.resumeCheckToBeUpdatedFile(strFuncParam);
    }

    public void setActivity(Activity act)
    {
        mAct = act;
        SSGamePatcher.setActivity(act);
    }

    /**
     * Returns the bytes available above the system low-memory threshold, floored at 0: availMem
     * 500 MB with a threshold of 600 MB gives 0. setActivity must be called first, because mAct
     * supplies the system service.
     */
    public long HWUtilsGetAvailableMem()
    {
        ActivityManager actManager = (ActivityManager) mAct.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return Math.max(0, memInfo.availMem - memInfo.threshold);
    }

}
