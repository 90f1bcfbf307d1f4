/*
 * Library file helpers: joining paths, building File objects under shared external, app-private
 * external and app-internal storage, whole-file byte and UTF-8 text I/O, raw-resource reading, and
 * MD5 hashing. The app-specific locations come from SSSharedAppContext, so it must be initialized
 * before those calls. I/O failures are caught and turned into null or false, and every opened
 * stream is closed in finally through closeQuietly.
 */
package kr.co.sysavan.sspatcher;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 파일 경로와 입출력 도우미. 경로는 SSSharedAppContext 기준.
 */
public class SSFileHelper
{
    private static final String TAG = "ssfilehelper";

    /** 두 경로를 "/" 하나로 잇는다. 한쪽이 비어 있으면 다른 쪽을 그대로 돌려준다. */
    public static String safeMergePath(String path1, String path2)
    {
        // When path1 is null or empty, path2 is returned as it is, or "" if it is null too.
        if (path1 == null || path1.isEmpty())
        {
            return path2 == null ? "" : path2;
        }
        if (path2 == null || path2.isEmpty())
        {
            return path1;
        }
        boolean slash1 = path1.endsWith("/");
        boolean slash2 = path2.startsWith("/");
        // Exactly one slash is kept at the joint. "a/" + "/b" drops one slash to give "a/b", "a/"
        // + "b" and "a" + "/b" are joined as they are, and "a" + "b" gets a slash inserted to give
        // "a/b".
        if (slash1 && slash2)
        {
            return path1 + path2.substring(1);
        }
        if (slash1 || slash2)
        {
            return path1 + path2;
        }
        return path1 + "/" + path2;
    }

    /** 공유 외부 저장소 (sdcard) 의 파일. */
    @SuppressWarnings("deprecation")
    public static File getSharedExternalFile(String path)
    {
        // Nothing here checks that the storage is mounted; SSUDID calls
        // checkSharedExternalStorageAvailable before reading such a file.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** 앱 전용 외부 저장소의 파일. */
    public static File getPrivateExternalFile(String path)
    {
        // getExternalFilesDir(null) can return null when external storage is unavailable; the File
        // is then built as if from path alone.
        return new File(SSSharedAppContext.sharedInstance().getExternalFilesDir(null), path);
    }

    /** 앱 files 디렉토리의 파일 (openFileInput 과 같은 곳). */
    public static File getPrivateLocalFile(String path)
    {
        return new File(SSSharedAppContext.sharedInstance().getFilesDir(), path);
    }

    public static boolean checkSharedExternalStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean writeBytesToFile(File file, byte[] data)
    {
        File parent = file.getParentFile();
        // Missing parent directories are created first, so a write into a new subdirectory can
        // succeed. If mkdirs fails, opening the stream below throws and the method returns false.
        if (parent != null && !parent.exists())
        {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try
        {
            // Opens in overwrite mode, so any existing content is replaced entirely by data.
            fos = new FileOutputStream(file);
            fos.write(data);
            return true;
        }
        catch (Exception e)
        {
            SSLog.e(TAG, "", e);
            return false;
        }
        finally
        {
            closeQuietly(fos);
        }
    }

    public static boolean writeTextToFile(File file, String text)
    {
        // Always UTF-8, matching readTextFromFile.
        return writeBytesToFile(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String readTextFromFile(File file)
    {
        byte[] data = readBytes(file);
        // null means the read failed, and the failure has already been logged. An empty file gives
        // "" instead.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] readBytesFromRaw(int id)
    {
        InputStream is = null;
        try
        {
            is = SSSharedAppContext.sharedInstance().getResources().openRawResource(id);
            // openRawResource throws for an unknown id; the catch turns that into null.
            return readFully(is);
        }
        catch (Exception e)
        {
            SSLog.e(TAG, "", e);
            return null;
        }
        finally
        {
            closeQuietly(is);
        }
    }

    /** 소문자 16진수 MD5. 읽을 수 없으면 null. */
    public static String getMD5(File file)
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            // Reads in 8 KB blocks, so large files are hashed without being loaded whole.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buff = new byte[8192];
            int len;
            while ((len = is.read(buff)) != -1)
            {
                md.update(buff, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
            {
                // b & 0xff gives 0..255, so each byte prints as exactly two hex digits; byte -1
                // becomes "ff". A 16-byte digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            // Any failure, including a missing file, returns null, and unlike the other readers it
            // logs nothing.
            return null;
        }
        finally
        {
            closeQuietly(is);
        }
    }

    private static byte[] readBytes(File file)
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            return readFully(is);
        }
        catch (Exception e)
        {
            SSLog.e(TAG, "", e);
            return null;
        }
        finally
        {
            closeQuietly(is);
        }
    }

    /**
     * Reads until end of stream and holds the whole content in memory; an empty stream gives a
     * zero-length array.
     */
    private static byte[] readFully(InputStream is) throws java.io.IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        int len;
        while ((len = is.read(buff)) != -1)
        {
            baos.write(buff, 0, len);
        }
        return baos.toByteArray();
    }

    private static void closeQuietly(java.io.Closeable c)
    {
        // Null is accepted because a stream is still null when opening it failed. Close errors are
        // logged and swallowed, so they never change the method's result.
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {
                SSLog.e(TAG, "", e);
            }
        }
    }
}
