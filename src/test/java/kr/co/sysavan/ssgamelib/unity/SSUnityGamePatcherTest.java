/*
 * Drives the shared SSUnityGamePatcher end to end against a local GameServerStub that serves a
 * file list and the patch files. Every Unity callback is recorded in calls. setUp points
 * SSServerUrl at the server through a system property and installs a callback handler that answers
 * each per-file prompt with the current answer. run() then calls initPatcher and waits until
 * either PatchComplete arrives or an AlertDialog is showing. The tests check callback order, the
 * files stored under sspatch, error dialogs and their retry buttons, the notice popups, and memory
 * reporting.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import gameserver.GameServerStub;
import kr.co.sysavan.TestSupport;
import kr.co.sysavan.sspatcher.R;
import kr.co.sysavan.sspatcher.SSServerUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSUnityGamePatcherTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry is the callback name without its "onSSPatcher" prefix, a space, then the
     * parameter, e.g. "DownloadStatus 50.0". "PatchComplete " keeps its trailing space because
     * that callback's parameter is empty.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Passed to resumeCheckToBeUpdatedFile for every prompt. "1" lets the file download; "0"
     * declines it, and a declined file is not fetched.
     */
    private String answer = "1";
    private GameServerStub server;
    private SSUnityGamePatcher patcher;
    private Activity act;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetSharedAppContext();
        server = new GameServerStub(tmp.newFolder("www"));
        server.start();
        // Must be set before initPatcher so the list request for c1/g1/list.json (built from the
        // cmsId and appId in run) reaches this server. tearDown clears it.
        System.setProperty(SSServerUrl.PROPERTY, server.baseUrl());
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // The patcher is a singleton, so each test sets its activity, listener name and callback
        // handler again.
        patcher = SSUnityGamePatcher.sharedInstance();
        patcher.setActivity(act);
        patcher.setUnityListener("Patcher");
        patcher.setUnityCBHandler(new SSUnityCBHandler()
        {
            @Override
            public void CallFunc(String listener, String func, String param)
            {
                calls.add(func.replace("onSSPatcher", "") + " " + param);
                // Only prompts whose name ends in "Unity" get an answer. Answering inside the
                // callback resumes the patch at once, so a run never stalls waiting for input.
                if (func.endsWith("Unity"))
                {
                    patcher.resumeCheckToBeUpdatedFile(answer);
                }
            }
        });
    }

    @After
    public void tearDown()
    {
        server.stop();
        System.clearProperty(SSServerUrl.PROPERTY);
    }

    /** Serves files/NAME with CONTENT for each pair, and the list naming them with two notices. */
    private String serve(String... pairs) throws Exception
    {
        JSONArray files = new JSONArray();
        // Names and contents alternate: serve("a.txt", "x", "b.txt", "y") writes two files and
        // lists two entries.
        for (int i = 0; i < pairs.length; i += 2)
        {
            File f = write("files/" + pairs[i], pairs[i + 1]);
            // The hash is taken from the file as written. The listed MD5 therefore matches the
            // served bytes unless the file is overwritten later, which the tamper case does on
            // purpose.
            files.put(new JSONObject().put("name", pairs[i]).put("md5", patcher.calcMD5(f.getPath()))
                    .put("url", "https://patch.gameservice.example/files/" + pairs[i]));
        }
        // The first notice has a link and the second has none. showEvents relies on this: only the
        // first gets a neutral button that opens a page.
        JSONArray events = new JSONArray("[{\"message\":\"New event\",\"link\":\"https://event.gameservice.example/1\"},{\"message\":\"Maintenance\"}]");
        String list = new JSONObject().put("files", files).put("events", events).toString();
        // The returned text is what getListConfig must later hand back unchanged.
        write("c1/g1/list.json", list);
        return list;
    }

    private File write(String path, String text) throws Exception
    {
        File f = new File(server.root(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private void run() throws Exception
    {
        // Cleared so each run's assertions see only that run's callbacks.
        calls.clear();
        patcher.initPatcher("{\"cmsId\":\"c1\",\"appId\":\"g1\"}");
        waitDone();
    }

    private void waitDone() throws Exception
    {
        TestSupport.idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Any showing dialog also ends the wait, so a failed run returns and the test can
                // assert the message and click retry.
                return calls.contains("PatchComplete ") || d != null && d.isShowing();
            }
        });
    }

    private void assertDialog(int messageId)
    {
        assertEquals(act.getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void click(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void patchesAsUnityWouldThenShowsNotices() throws Exception
    {
        String list = serve("a.txt", "first file", "b.txt", "second file");
        run();
        // With two files, progress comes as float percentages per file (1 of 2 gives 50.0, 2 of 2
        // gives 100.0), followed by a final integer "100".
        assertEquals(Arrays.asList("FirstTimeAppInstall ", "CheckToBeUpdatedFileUnity a.txt", "CheckToBeUpdatedFileUnity b.txt",
                "DownloadStatus 50.0", "DownloadStatus 100.0", "DownloadStatus 100", "PatchComplete "), calls);
        assertTrue(patcher.isPatchFileExist("b.txt"));
        assertEquals(new File(act.getFilesDir(), "sspatch/a.txt").getPath(), patcher.getPatchFilePath("a.txt"));
        assertEquals("first file", read(patcher.getPatchFilePath("a.txt")));
        assertEquals("second file", read(patcher.getPatchFilePath("b.txt")));
        assertEquals(list, patcher.getListConfig());

        run();
        // With nothing changed, a second run asks nothing and downloads nothing. The single
        // request count for a.txt below confirms it was not fetched again.
        assertEquals(Arrays.asList("DownloadStatus 100", "PatchComplete "), calls);
        assertEquals(1, server.requests("/files/a.txt"));

        calls.clear();
        patcher.showEvents();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New event", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(act.getString(R.string.sspatcher_notice_dlg_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The neutral button opens the first notice's link and then the second notice appears.
        click(BUTTON_NEUTRAL);
        assertEquals("https://event.gameservice.example/1", shadowOf(act).getNextStartedActivity().getDataString());
        assertEquals("Maintenance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(BUTTON_POSITIVE);
        // One close callback per notice, with parameter 1 after the first and 0 after the last.
        assertEquals(Arrays.asList("EventPopupClosed 1", "EventPopupClosed 0"), calls);

        assertEquals("second file", patcher.getTextDataFromUrl(server.baseUrl() + "/files/b.txt"));
        // A missing URL yields an empty string, not null.
        assertEquals("", patcher.getTextDataFromUrl(server.baseUrl() + "/missing"));
        File own = tmp.newFile();
        Files.write(own.toPath(), "abc".getBytes("UTF-8"));
        // The expected value is the lowercase hex MD5 of "abc"; an absent file gives "".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", patcher.calcMD5(own.getPath()));
        assertEquals("", patcher.calcMD5(own.getPath() + ".none"));
    }

    @Test
    public void onlyChangedFilesAreDueAndFailuresOfferRetry() throws Exception
    {
        serve("a.txt", "first file", "b.txt", "second file");
        run();

        // only the changed file is asked about; declined, it is not fetched
        serve("a.txt", "first file", "b.txt", "changed");
        answer = "0";
        run();
        assertEquals(Arrays.asList("CheckToBeUpdatedFileUnity b.txt", "DownloadStatus 100", "PatchComplete "), calls);
        // Only the first run fetched b.txt, so declining kept the changed file from downloading.
        assertEquals(1, server.requests("/files/b.txt"));

        answer = "1";
        // Stopping the server makes the list fetch fail, which ends the run at the
        // connection-failure dialog.
        server.stop();
        run();
        assertDialog(R.string.sspatcher_fatal_failed_to_connect_to_server);
        // The server must be up again before the positive button triggers the retry.
        server.start();
        click(BUTTON_POSITIVE);
        waitDone();
        // After the retry only b.txt differs from what is stored, so one file gives a single 100.0
        // step.
        assertEquals(Arrays.asList("CheckToBeUpdatedFileUnity b.txt", "DownloadStatus 100.0", "DownloadStatus 100", "PatchComplete "), calls);
        assertEquals("changed", read(patcher.getPatchFilePath("b.txt")));
        assertEquals(1, server.requests("/files/a.txt"));

        // served content not matching the listed MD5
        serve("a.txt", "third", "b.txt", "changed");
        // Overwritten after the list was built, so the downloaded bytes no longer match the listed
        // MD5.
        write("files/a.txt", "tampered");
        run();
        assertDialog(R.string.sspatcher_network_file_invalid);
        // A file failing the hash check is not kept.
        assertFalse(patcher.isPatchFileExist("a.txt"));
        write("files/a.txt", "third");
        click(BUTTON_POSITIVE);
        waitDone();
        assertEquals("third", read(patcher.getPatchFilePath("a.txt")));
    }

    @Test
    public void availableMemIsAboveThresholdClampedAtZero()
    {
        ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 800 MiB available minus a 600 MiB threshold gives the expected 200 MiB.
        info.availMem = 800L << 20;
        info.threshold = 600L << 20;
        shadowOf(am).setMemoryInfo(info);
        assertEquals(200L << 20, patcher.HWUtilsGetAvailableMem());

        info.availMem = 500L << 20;
        shadowOf(am).setMemoryInfo(info);
        // 500 MiB minus 600 MiB would be negative, so the result is clamped to 0.
        assertEquals(0, patcher.HWUtilsGetAvailableMem());
    }
}
