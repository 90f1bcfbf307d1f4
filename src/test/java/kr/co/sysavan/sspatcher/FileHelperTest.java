/*
 * Exercises FileHelper's app-private and external file operations, using a new helper after the
 * shared app context is reset.
 */
package kr.co.sysavan.sspatcher;

import android.os.Environment;

import java.io.File;

import kr.co.sysavan.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest
{
    private FileHelper helper;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetSharedAppContext();
        helper = new FileHelper();
    }

    @Test
    public void writesReadsSizesAndHashesLocalFiles()
    {
        // Non-ASCII text checks that the read-back string and the reported byte size survive
        // encoding.
        assertTrue(helper.writeTextFileToLocal("héllo", "save.txt"));

        assertTrue(helper.checkFileExistInLocal("save.txt"));
        assertEquals("héllo", helper.readTextFileFromLocal("save.txt"));
        // The size is the encoded byte length, not the character count.
        assertEquals("héllo".getBytes().length, helper.getFileSizeInLocal("save.txt"));
        // Only the length of the hash is checked here: 32 hex characters.
        assertEquals("5d41402abc4b2a76b9719d911017c592".length(), helper.getMD5InLocal("save.txt").length());
        // Local names resolve inside the application's files directory.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.txt").getAbsolutePath(),
                helper.convertToLocalFilePath("save.txt"));
        assertTrue(helper.deleteFileInLocal("save.txt"));
        assertFalse(helper.checkFileExistInLocal("save.txt"));
    }

    @Test
    public void md5IsLowerCaseHexAndEmptyWhenUnreadable()
    {
        helper.writeTextFileToLocal("hello", "h.txt");
        // Lowercase hex MD5 of "hello".
        assertEquals("5d41402abc4b2a76b9719d911017c592", helper.getMD5InLocal("h.txt"));
        // A missing file gives "" for the hash and the text read, and null for the raw byte read.
        assertEquals("", helper.getMD5InLocal("none.txt"));
        assertNull(helper.readFileFromLocal("none.txt"));
        assertEquals("", helper.readTextFileFromLocal("none.txt"));
        // openFileInput takes no separator: the failed read gives null, not a zero-filled buffer
        assertTrue(helper.createLocalPath("sub"));
        helper.writeTextFileToLocal("hello", "sub/h.txt");
        // The file exists in the subdirectory but cannot be read by a path with a separator.
        assertNull(helper.readFileFromLocal("sub/h.txt"));
    }

    @Test
    public void hashPathIsTakenLiterallyOtherwiseAppExternalStorage()
    {
        // A leading '#' takes the rest as a literal directory; without it, the path is relative to
        // the app's external files directory.
        assertEquals("/data/x/y.bin", helper.convertToExternalFilePath("#/data/x", "y.bin"));
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dir/y.bin").getAbsolutePath(),
                helper.convertToExternalFilePath("dir", "y.bin"));
        assertTrue(helper.createExternalPath("made"));
        // An empty file name checks the directory itself.
        assertTrue(helper.checkFileExistInExternal("made", ""));
        // Availability follows whether external storage reports MEDIA_MOUNTED.
        assertEquals(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()),
                helper.checkExternalStorageAvailable());
    }
}
