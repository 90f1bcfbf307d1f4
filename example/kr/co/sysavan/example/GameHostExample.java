/*
 * Runs the library under Robolectric the way a game engine would host it, against a local
 * GameServerStub that serves a temporary folder, and prints every callback it gets.
 * UnityPlayerActivity wires each module to itself in onCreate, logs each CallFunc, answers every
 * patcher file check with "1", and runs GL-queue tasks at once on the calling thread. run() then
 * drives three flows in order: a board page closed by its page, a coupon page that registers a
 * coupon and closes, and a patch of one file listed in list.json. pageSends imitates the page by
 * handing a command URL straight to the dialog's web view client. The static patchComplete flag
 * links the patcher callback to the wait loop.
 */
package kr.co.sysavan.example;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import gameserver.GameServerStub;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.unity.SSUnityCBHandler;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameBoard;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameCoupon;
import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sspatcher.SSActivityLifeCycleObserver;
import kr.co.sysavan.sspatcher.SSServerUrl;
import kr.co.sysavan.sspatcher.SSSharedAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the game engine's part under Robolectric (the Android host here). Not a test;
 * `mvn -B -q -Pexample test` runs it and it prints every Unity call it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample
{
    /**
     * Set by CallFunc when onSSPatcherPatchComplete arrives; the polling loop in run() stops on
     * it, and stays false if the patch never finishes.
     */
    static boolean patchComplete = false;

    /** Stands where Unity's player activity stands: starts the library as a game would. */
    public static class UnityPlayerActivity extends Activity implements SSUnityCBHandler, CommonGLQueueMessage
    {
        /**
         * Wiring order: the shared app context and lifecycle observer come first, then the coupon
         * manager, then this activity becomes each module's activity, GL queue and Unity callback
         * handler, with the listener names "Board", "Coupon" and "Patcher".
         */
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            SSSharedAppContext.initialize(this);
            SSActivityLifeCycleObserver.initialize(getApplication());
            SSCouponManager.initialize(this, "example-app", null);
            SSGameBoard.setActivity(this);
            SSGameBoard.setQueueMessage(this);
            SSGameCoupon.setActivity(this);
            SSGameCoupon.setQueueMessage(this);
            SSUnityGameBoard.sharedInstance().setUnityCBHandler(this);
            SSUnityGameBoard.sharedInstance().setUnityListener("Board");
            SSUnityGameCoupon.sharedInstance().setUnityCBHandler(this);
            SSUnityGameCoupon.sharedInstance().setUnityListener("Coupon");
            SSUnityGamePatcher.sharedInstance().setActivity(this);
            SSUnityGamePatcher.sharedInstance().setUnityCBHandler(this);
            SSUnityGamePatcher.sharedInstance().setUnityListener("Patcher");
        }

        /**
         * Every Unity-bound call from the library lands here as listener, function name and a
         * single string parameter.
         */
        @Override
        public void CallFunc(String listener, String func, String param)
        {
            System.out.println("Unity <- " + listener + "." + func + "(\"" + param + "\")");
            // Unity's patcher script takes every file it is asked about.
            if ("onSSPatcherCheckToBeUpdatedFileUnity".equals(func))
            {
                SSUnityGamePatcher.sharedInstance().resumeCheckToBeUpdatedFile("1");
            }
            if ("onSSPatcherPatchComplete".equals(func))
            {
                patchComplete = true;
            }
        }

        /**
         * Runs each task synchronously on the calling thread, so native-side callbacks happen
         * inside the library call that queued them.
         */
        @Override
        public void run(Runnable runnable)
        {
            runnable.run();
        }
    }

    /** What the page's web view does when the page sends a command. */
    static void pageSends(String command)
    {
        // Idling first runs the dialog task the library posted to the main looper, so
        // getLatestDialog returns the page just opened.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog page = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) page.findViewById(kr.co.sysavan.ssboard.R.id.wv_main);
        System.out.println("page " + shadowOf(webView).getLastLoadedUrl() + " sends " + command);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, command);
        // Idling again runs any work the command posted before the next step begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception
    {
        // Served root: files written here later, hero.png and CMS/APP/list.json, are what the stub
        // returns.
        File www = Files.createTempDirectory("gameserver").toFile();
        GameServerStub server = new GameServerStub(www);
        server.start();
        // Set before any page or patch request and cleared in finally, so the property never
        // outlives this run.
        System.setProperty(SSServerUrl.PROPERTY, server.baseUrl());
        try
        {
            // setup() drives the activity through create, start and resume, so all of onCreate's
            // wiring is done before any page opens.
            Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            CookieSyncManager.createInstance(game);

            SSUnityGameBoard.sharedInstance().showBoardPage("Notice", "board-1", "", "", false, "news", "", "");
            pageSends("ssboard://?action=close");

            SSUnityGameCoupon.sharedInstance().showCouponPage("Coupon", "540", "level", "12");
            // With status "success" the coupon is stored and the result reports item id gold100;
            // the URL-encoded next_url then loads into the page.
            pageSends("sscoupon://?action=register&status=success&coupon_code=WELCOME-2026&item_id=gold100&next_url=https%3A%2F%2Fcoupon.gameservice.example%2Fdone");
            pageSends("sscoupon://?action=close");
            System.out.println("coupon WELCOME2026 stored: " + SSCouponManager.hasCoupon("WELCOME2026"));

            Files.write(new File(www, "hero.png").toPath(), "hero image".getBytes("UTF-8"));
            new File(www, "CMS/APP").mkdirs();
            // The list's md5 is computed from the served hero.png, so the downloaded bytes must
            // hash to the same value to pass verification.
            Files.write(new File(www, "CMS/APP/list.json").toPath(), ("{\"files\":[{\"name\":\"hero.png\",\"md5\":\""
                    + SSUnityGamePatcher.sharedInstance().calcMD5(new File(www, "hero.png").getPath())
                    + "\",\"url\":\"https://patch.gameservice.example/hero.png\"}],\"events\":[]}").getBytes("UTF-8"));
            SSUnityGamePatcher.sharedInstance().initPatcher("{\"cmsId\":\"CMS\",\"appId\":\"APP\"}");
            // Waits at most 15 seconds; idling the main looper lets posted patcher steps run, and
            // the 10 ms sleep gives background downloads time.
            long end = System.currentTimeMillis() + 15000;
            while (!patchComplete && System.currentTimeMillis() < end)
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Printed even after a timeout, so check the printed path against the completion
            // callback above it.
            System.out.println("patched hero.png at " + SSUnityGamePatcher.sharedInstance().getPatchFilePath("hero.png"));
        }
        finally
        {
            // Runs even if a step throws, so the stub is stopped and the property removed.
            System.clearProperty(SSServerUrl.PROPERTY);
            server.stop();
        }
    }
}
