package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * @deprecated use SSFileHelper
 *
 * 더이상 FileHelper를 사용하지 않습니다.
 * 최대한 FileHelper에서 제공하는 기능들을 다른 클래스에서 사용하도록 조정하였습니다.
 * 가급적 모두 SSFileHelper 로 변경해 주세요.
 *
 * 그리고 SSSharedAppContext.initialize 를 호출해 주는 것이 매우 중요합니다.
 *  즉 FileHelper용  App를 지정하는 함수는 더이상 필요하지 않으므로 지우도록 합니다.
 *
 */
@Deprecated
public class FileHelper
{
    /**
     * Taken once at construction, so an instance built before SSSharedAppContext.initialize keeps
     * whatever sharedInstance returned then, and it is never refreshed.
     */
    private SSSharedAppContext mApp;
    private static FileHelper mInst;

    public FileHelper()
    {
        mApp = SSSharedAppContext.sharedInstance();
    }

    public static FileHelper inst()
    {
        // Lazy singleton with no locking: two threads racing here can each build an instance. This
        // is harmless for state, since every instance reads the same shared context.
        if (mInst == null)
        {
            mInst = new FileHelper();
        }
        return mInst;
    }

    /** SSSharedAppContext.initialize 를 호출한다. */
    public void setApplication(Application app)
    {
        SSSharedAppContext.initialize(app);
    }

    /**
     * @deprecated : only for path string, not for android API with SDCard Level.
     * use convertToExternalFilePath()
     */
    @Deprecated
    public boolean createExternalPath(String path)
    {
        String appPath = convertToExternalFilePath(path, "");
        File filePath = new File(appPath);
        return (filePath.exists() ? true : filePath.mkdirs());
    }

    /**
     * @deprecated : only for path string, not for android API with SDCard Level.
     * use convertToLocalFilePath()
     */
    @Deprecated
    public boolean createLocalPath(String path)
    {
        String appPath = convertToLocalFilePath(path);
        File filePath = new File(appPath);
        return (filePath.exists() ? true : filePath.mkdirs());
    }

    /** 외부 파일 path를 가져오기 위함.
     * "#" 으로 시작하는 경우에는 앞의 "#" 만 떼어내고 그대로 사용한다.
     * 그 외에는 SDK 23 미만이면 공유 외부 저장소, 이상이면 앱 전용 외부 저장소의 경로를 돌려준다.
     */
    /**
     * @deprecated : use SSFileHelper.getSharedExternalFile or SSFileHelper.getPrivateExternalFile
     */
    @Deprecated
    public String convertToExternalFilePath(String appPath, String filePath)
    {
        // "#" is checked after merging, so only a leading "#" on the merged path bypasses storage
        // mapping. The path after the "#" is returned unchanged as a literal, for example
        // "#/data/x" gives "/data/x".
        String outputFilePath = SSFileHelper.safeMergePath(appPath, filePath);

        if (outputFilePath.startsWith("#"))
        {
            outputFilePath = outputFilePath.substring(1);
        }
        else
        {
            // 버전별 분기 시작
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                File file = SSFileHelper.getSharedExternalFile(outputFilePath);
                outputFilePath = file.getAbsolutePath();
            }
            else
            {
                File file = SSFileHelper.getPrivateExternalFile(outputFilePath);
                outputFilePath = file.getAbsolutePath();
            }
        }

        return outputFilePath;
    }

    /**
     * @deprecated use SSFileHelper.getPrivateLocalFile(filename).
     */
    @Deprecated
    public String convertToLocalFilePath(String filePath)
    {
        File file = SSFileHelper.getPrivateLocalFile(filePath);
        return file.getAbsolutePath();
    }

    /**
     * @deprecated use SSFileHelper
     */
    @Deprecated
    public boolean deleteFileInExternal(String appPath, String filePath)
    {
        File file = new File(convertToExternalFilePath(appPath, filePath));

        if (file.exists())
        {
            return file.delete();
        }

        return false;
    }

    /**
     * @deprecated use SSFileHelper
     */
    @Deprecated
    public boolean deleteFileInLocal(String appPath)
    {
        File file = new File(convertToLocalFilePath(appPath));

        if (file.exists())
        {
            return file.delete();
        }

        return false;
    }

    /**
     * @deprecated use Java API
     */
    @Deprecated
    public int safeLongToInt(long value)
    {
        // Guards the narrowing cast, so a file of 3 GB throws instead of wrapping to a negative
        // size.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
        {
            throw new IllegalArgumentException
                    (value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * @deprecated use SSFileHelper
     */
    @Deprecated
    public boolean checkFileExistInLocal(String appPath)
    {
        File file = new File(convertToLocalFilePath(appPath));
        return file.exists();
    }

    /**
     * @deprecated use SSFileHelper
     */
    @Deprecated
    public boolean checkFileExistInExternal(String appPath, String filePath)
    {
        File file = new File(convertToExternalFilePath(appPath, filePath));
        return file.exists();
    }

    /**
     * @deprecated use SSFileHelper
     */
    @Deprecated
    public int getFileSizeInExternal(String appPath, String filePath)
    {
        File file = new File(convertToExternalFilePath(appPath, filePath));
        if (file.exists())
        {
            // Sizes of 2 GiB or more throw IllegalArgumentException out of this method rather than
            // returning 0.
            return safeLongToInt(file.length());
        }

        return 0;
    }

    /**
     * @deprecated use SSFileHelper
     */
    @Deprecated
    public int getFileSizeInLocal(String appPath)
    {
        File file = new File(convertToLocalFilePath(appPath));
        if (file.exists())
        {
            return safeLongToInt(file.length());
        }

        return 0;
    }

    /**
     * @deprecated use SSFileHelper.writeBytesToFile
     */
    @Deprecated
    public boolean writeFileToLocal(byte[] data, String appPath)
    {
        String filePath = convertToLocalFilePath(appPath);
        return SSFileHelper.writeBytesToFile(new File(filePath), data);
    }

    /**
     * @deprecated use SSFileHelper.readBytesFromRaw
     */
    @Deprecated
    public String readTextFileFromRawResource(int id)
    {
        // The raw read goes through SSFileHelper, so this check only reflects whether a shared
        // context existed when this instance was built.
        if (mApp == null)
        {
            return null;
        }

        byte[] buff = SSFileHelper.readBytesFromRaw(id);
        if (buff == null)
        {
            return null;
        }

        // Decodes with the platform default charset, unlike readTextFileFromLocal, which uses
        // UTF-8.
        return new String(buff);
    }

    /**
     * @deprecated use SSFileHelper
     */
    @Deprecated
    public boolean writeTextFileToLocal(String text, String filePath)
    {
        // Encodes with the platform default charset, so text written here may not round-trip
        // through readTextFileFromLocal on a non-UTF-8 default.
        return writeFileToLocal(text.getBytes(), filePath);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public boolean checkExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * @deprecated
     */
    @Deprecated
    public long getStorageSizeFromLocal() {
        StatFs statFs = new StatFs(mApp.getFilesDir().getAbsolutePath());
        long sdAvailSize;

        // Below API 18 only block counts exist; the product is taken in long, so 4,000,000
        // blocks times 4096 bytes does not overflow int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sdAvailSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        } else {
            sdAvailSize = statFs.getAvailableBytes();
        }

        return sdAvailSize;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public long getStorageSizeFromExternal()
    {
        // getExternalFilesDir can return null when external storage is unavailable, which would
        // throw here; check checkExternalStorageAvailable first.
        StatFs statFs = new StatFs(mApp.getExternalFilesDir(null).getAbsolutePath());
        long sdAvailSize;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            sdAvailSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        }
        else
        {
            sdAvailSize = statFs.getAvailableBytes();
        }

        return sdAvailSize;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public String readTextFileFromLocalWithEncoding(String appPath, String enc)
    {
        // Empty, missing or undecodable files all yield "", never null.
        String ret = "";
        byte[] buff = readFileFromLocal(appPath);

        if (buff != null && buff.length > 0)
        {
            try
            {
                ret = new String(buff, enc);
            }
            catch (Exception e)
            {
                Log.e("ssfilehelper", "", e);
            }
        }
        return ret;
    }

    /**
     * @deprecated : use SSFileHelper
     */
    @Deprecated
    public byte[] readFileFromLocal(String filePath)
    {
        int size = getFileSizeInLocal(filePath);

        // A missing file and an empty file both report 0, so both return null.
        if (size <= 0)
        {
            return null;
        }

        byte[] buff = new byte[size];

        FileInputStream fis = null;
        try
        {
            // openFileInput resolves the name under the app's files directory, while the size
            // above came from convertToLocalFilePath. The two must point at the same file for the
            // buffer to be sized correctly.
            fis = mApp.openFileInput(filePath);
            // A single read may fill less than the buffer; any unread tail stays zero-filled.
            fis.read(buff);
        }
        catch (Exception e)
        {
            // 읽기에 실패하면 null 을 돌려준다.
            return null;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return buff;
    }

    /**
     * @deprecated : use SSFileHelper
     */
    @Deprecated
    public String readTextFileFromLocal(String filePath)
    {
        return readTextFileFromLocalWithEncoding(filePath, "UTF-8");
    }

    /**
     * @deprecated : use SSFileHelper.getMD5(File f)
     */
    @Deprecated
    public String getMD5InExternal(String appPath, String filePath)
    {
        String f = convertToExternalFilePath(appPath, filePath);
        String md5 = SSFileHelper.getMD5(new File(f));
        // A failed hash becomes "", so callers cannot tell it apart from a hash that never
        // matches.
        return md5 == null ? "" : md5;
    }

    /**
     * @deprecated : use SSFileHelper.getMD5(File f)
     */
    @Deprecated
    public String getMD5InLocal(String appPath)
    {
        String f = convertToLocalFilePath(appPath);
        String md5 = SSFileHelper.getMD5(new File(f));
        return md5 == null ? "" : md5;
    }
}
