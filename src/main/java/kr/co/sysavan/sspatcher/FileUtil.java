/*
 * Thin wrappers over java.io.File: one builds a File from a path, and the other joins two parts
 * with the platform separator, so ("a", "b") gives "a/b" on Android.
 */
package kr.co.sysavan.sspatcher;

import java.io.File;

public class FileUtil
{
    public static File getFile(String path)
    {
        return new File(path);
    }

    public static String combinePath(String path1, String path2)
    {
        return new File(path1, path2).getPath();
    }
}
