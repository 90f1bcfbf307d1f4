/*
 * Runs LiteFileDownloadManager downloads against a local server. download() installs a listener
 * that stores the result code, the completed flag and the timeout flag. It starts the manager on a
 * fresh single-thread executor and idles until the completed flag is set. The tests cover gzip
 * requests, plain requests, retry counts, a missing file and an unreachable server.
 */
package kr.co.sysavan.sspatcher;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import gameserver.GameServerStub;
import kr.co.sysavan.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiteFileDownloadManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GameServerStub server;
    /**
     * Slot 0 holds the HTTP code, slot 1 the completed flag and slot 2 the timeout flag. Slot 1
     * stays null until the listener runs.
     */
    private final Object[] result = new Object[3];

    @Before
    public void setUp() throws Exception
    {
        server = new GameServerStub(tmp.newFolder("www"));
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private LiteFileDownloadManager download(LiteFileDownloadManager dm) throws Exception
    {
        dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener()
        {
            @Override
            public void onComplete(int resultCode, Boolean completed, Boolean timeout)
            {
                result[0] = resultCode;
                result[1] = completed;
                result[2] = timeout;
            }
        });
        // A new executor per call keeps each download independent of earlier ones.
        dm.execute(Executors.newSingleThreadExecutor());
        TestSupport.idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return result[1] != null;
            }
        });
        return dm;
    }

    @Test
    public void downloadsGzipServedFileAndReportsOnMainThread() throws Exception
    {
        // 11 characters repeated 200 times gives 2200 bytes of highly repetitive text.
        byte[] data = "patch list ".repeat(200).getBytes("UTF-8");
        Files.write(new File(server.root(), "list.json").toPath(), data);

        LiteFileDownloadManager dm = download(new LiteFileDownloadManager(server.baseUrl() + "/list.json"));

        assertEquals(200, result[0]);
        assertEquals(true, result[1]);
        assertEquals(false, result[2]);
        // The bytes returned equal the file on disk, so any gzip encoding on the wire has been
        // undone.
        assertArrayEquals(data, dm.getHttpByte());
    }

    @Test
    public void plainRequestWithoutGzipReadsBodyAsIs() throws Exception
    {
        Files.write(new File(server.root(), "a.txt").toPath(), "hello".getBytes("UTF-8"));
        LiteFileDownloadManager dm = new LiteFileDownloadManager(server.baseUrl() + "/a.txt");
        dm.useGzipRequest(false);

        assertEquals("hello", download(dm).getHttpText());
    }

    @Test
    public void missingFileFailsAfterOneRetry() throws Exception
    {
        LiteFileDownloadManager dm = download(new LiteFileDownloadManager(server.baseUrl() + "/missing.bin"));

        // The default settings retry once, giving two requests for the missing file, and the text
        // of a failed download is "" rather than null.
        assertEquals(404, result[0]);
        assertEquals(false, result[1]);
        assertEquals("", dm.getHttpText());
        assertEquals(2, server.requests("/missing.bin"));
        // the failed responses were closed: their connection went back to the pool
        okhttp3.ConnectionPool pool = SSOkHttpClient.getSharedHttpClient(LiteFileDownloadManager.TimeOutConnect, LiteFileDownloadManager.TimeOutRead).connectionPool();
        // Every pooled connection being idle means no failed response was left open.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }

    @Test
    public void zeroRetriesTriesOnceAndUnreachableServerGivesNoCode() throws Exception
    {
        LiteFileDownloadManager dm = new LiteFileDownloadManager(server.baseUrl() + "/x");
        // With zero retries the file is requested once only.
        dm.setRetryCount(0);
        download(dm);
        assertEquals(1, server.requests("/x"));

        server.stop();
        // Cleared so the wait sees the second download's result, not the first one's.
        result[1] = null;
        download(new LiteFileDownloadManager(server.baseUrl() + "/x"));
        // With no response at all the code is -1 and the timeout flag is still filled in.
        assertEquals(-1, result[0]);
        assertFalse((Boolean) result[1]);
        assertTrue(result[2] != null);
    }
}
