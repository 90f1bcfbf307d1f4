/*
 * Downloads one URL into memory on a background task, retrying failed attempts, and reports the
 * outcome to a listener. Callers set the URL, timeouts, retry count and gzip flag, then run the
 * task. doInBackground loops OkHttp requests and, when the response is gzip-encoded, unwraps the
 * body before reading all of it into mByte. Each attempt overwrites the response code, success and
 * timeout fields, so after the loop they describe the last attempt. onPostExecute hands those
 * fields to the listener, and callers then read the body through getHttpByte or getHttpText.
 */
package kr.co.sysavan.sspatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LiteFileDownloadManager extends SSAsyncTask<Long, Long, Long>
{
    private static final String TAG = "sspatcher";

    public static final int DefaultRetryCount = 1;

    public static final int TimeOutConnect = 10000; //10Seconds
    public static final int TimeOutRead = 10000; //10Seconds
    public static final int TimeOutInfinite = 0; // Not recommand.

    /**
     * Built once in the static block and reused whenever both timeouts still equal the defaults,
     * so the common case needs no client lookup.
     */
    private static final OkHttpClient gDefaultTimeoutHttpClient;

    private String mURL = null;
    private int mConnectTimeoutInMS;
    private int mReadTimeoutInMS;

    private OnDownloadCompleteListener mDownloadCompleteListener = null;

    /**
     * Outcome of the most recent attempt; -1 means no HTTP status was received, for example when
     * execute threw.
     */
    private int mResponseCode = -1;
    private boolean mDownloaded = false;
    private boolean mTimeout = false;

    /**
     * Set only by a successful attempt, so it stays null until one succeeds.
     */
    private byte[] mByte = null;

    private boolean mUseGzipRequest = false;

    private int mMaxRetryCount;
    /**
     * Counts attempts made; it starts at 0 in the constructor and is only ever incremented.
     */
    private int mCurrentRetryCount;

    /**
     * responseTime is updated by every attempt that gets a response, but downloadTime only by a
     * successful one.
     */
    private TimingInfo mTimingInfo = new TimingInfo();
    public TimingInfo getTimingInfo()
    {
        return mTimingInfo;
    }

    public static class TimingInfo
    {
        public long responseTime = 0;
        public long downloadTime = 0;

        public long getTotalTime()
        {
            return responseTime + downloadTime;
        }
    }

    static
    {
        gDefaultTimeoutHttpClient = SSOkHttpClient.getSharedHttpClient(TimeOutConnect, TimeOutRead);
    }

    public LiteFileDownloadManager()
    {
        mConnectTimeoutInMS = TimeOutConnect;
        mReadTimeoutInMS = TimeOutRead;

        mMaxRetryCount = DefaultRetryCount;
        mCurrentRetryCount = 0;
    }

    public LiteFileDownloadManager(String url)
    {
        this();
        init(url);
    }

    private void init(String url)
    {
        mURL = url;
        // init always turns gzip back on, so useGzipRequest(false) must be called after any
        // setConfig or it is overwritten.
        useGzipRequest(true);
    }

    public void setConfig(String url)
    {
        init(url);
    }

    @Deprecated
    public void setConfig(String url, int timeoutInMS, int readTimeoutInMS)
    {
        setConfig(url, timeoutInMS, readTimeoutInMS, DefaultRetryCount);
    }

    /***
     * @deprecated use setTimeouts and setRetryCount
     */
    @Deprecated
    public void setConfig(String url, int timeoutInMS, int readTimeoutInMS, int retryCount)
    {
        init(url);
        setTimeouts(timeoutInMS, readTimeoutInMS);
        setRetryCount(retryCount);
    }

    /**
     * doInBackground compares these values with TimeOutConnect and TimeOutRead to decide between
     * the shared default client and a client for custom timeouts.
     */
    public void setTimeouts(int connectTimeoutInMS, int readTimeoutInMS)
    {
        mConnectTimeoutInMS = connectTimeoutInMS;
        mReadTimeoutInMS = readTimeoutInMS;
    }


    /**
     * Total attempts are retryCount + 1; 0 or a negative value still gives exactly one attempt,
     * because the loop is a do-while.
     */
    public void setRetryCount(int retryCount)
    {
        this.mMaxRetryCount = retryCount;
    }

    public void useGzipRequest(boolean gzipRequest)
    {
        this.mUseGzipRequest = gzipRequest;
    }

    public byte[] getHttpByte()
    {
        return mByte;
    }

    /**
     * HTTP 결과는 바이너리일 수도 있으므로
     * 가급적 결과 byte[] 를 받아서 각 사용처에서 문자열로 변환하세요
     */
    public String getHttpText()
    {
        // Decodes with the platform default charset.
        if (mByte != null)
        {
            return new String(mByte);
        }
        return "";
    }

    public void setOnDownloadCompleteListener(OnDownloadCompleteListener downloadCompleteListener)
    {
        this.mDownloadCompleteListener = downloadCompleteListener;
    }

    /**
     * Reads in 4 KB chunks until read returns -1, so the whole body is held in memory at once.
     */
    byte[] readFully(InputStream is) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[1024 * 4];

        while (true)
        {
            int l = is.read(data);
            if (l == -1)
            {
                break;
            }
            baos.write(data, 0, l);
        }

        return baos.toByteArray();
    }

    @Override
    protected Long doInBackground(Long... params)
    {
        // With the default retry count of 1: the first failure raises the counter to 1, and 1 <= 1
        // allows a second attempt; a second failure raises it to 2, which ends the loop.
        do
        {
            boolean completed = false;
            boolean timeout = false;
            int resultCode = -1;

            InputStream is = null;
            ResponseBody responseBody = null;
            Response httpResponse = null;

            try
            {
                long requestStartTime = System.currentTimeMillis();

                OkHttpClient okHttpClient;

                // A timeout of 0 (TimeOutInfinite) differs from the defaults, so it always goes
                // through SSOkHttpClient.getSharedHttpClient.
                if (mConnectTimeoutInMS == TimeOutConnect && mReadTimeoutInMS == TimeOutRead)
                {
                    okHttpClient = gDefaultTimeoutHttpClient;
                }
                else
                {
                    okHttpClient = SSOkHttpClient.getSharedHttpClient(mConnectTimeoutInMS, mReadTimeoutInMS);
                }

                // FORCE_NETWORK skips any HTTP cache, so every attempt reaches the server.
                Request.Builder requestBuilder = new Request.Builder()
                        .url(mURL)
                        .cacheControl(CacheControl.FORCE_NETWORK);

                if (mUseGzipRequest)
                {
                    // When the caller sets Accept-Encoding itself, OkHttp does not decompress
                    // transparently, which is why the Content-Encoding check below unwraps gzip by
                    // hand.
                    requestBuilder.addHeader("Accept-Encoding", "gzip");
                }

                Request request = requestBuilder.build();

                httpResponse = okHttpClient.newCall(request).execute();
                resultCode  = httpResponse.code();
                mTimingInfo.responseTime = System.currentTimeMillis() - requestStartTime;

                // isSuccessful accepts only 2xx codes; other codes close the response and count as
                // a failed attempt that may be retried.
                if (!httpResponse.isSuccessful())
                {
                    completed = false;
                    httpResponse.close();
                }
                else
                {
                    long downloadStartTime = System.currentTimeMillis();

                    responseBody = httpResponse.body();
                    is = responseBody.byteStream();

                    String contentEncoding = httpResponse.header("Content-Encoding");

                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                    {
                        // gzip로 compress되어있는 응답 처리
                        try
                        {
                            is = new GZIPInputStream(is);
                        }
                        catch (Exception e)
                        {
                            // The GZIPInputStream constructor reads the gzip header; if that
                            // fails, the raw stream is kept and its compressed bytes are read as
                            // they are.
                            SSLog.e(TAG, "", e);
                        }
                    }

                    mByte = readFully(is);
                    completed = true;

                    mTimingInfo.downloadTime = System.currentTimeMillis() - downloadStartTime;
                }
            }
            catch (SocketTimeoutException ste)
            {
                completed = false;
                timeout = true;
            }
            catch (Exception e)
            {
                SSLog.e(TAG, "", e);
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } catch (Exception e)
                    {
                        SSLog.e(TAG, "", e);
                    }
                }

                if (responseBody != null)
                {
                    try
                    {
                        responseBody.close();
                    }
                    catch (Exception e)
                    {
                        SSLog.e(TAG, "", e);
                    }
                }
            }

            // These fields are overwritten on every attempt, so a failed retry after an earlier
            // failure replaces its response code.
            mCurrentRetryCount++;
            mDownloaded = completed;
            mTimeout = timeout;
            mResponseCode = resultCode;

            if (completed)
            {
                break; // completed.
            }
            else
            {
                // Logs only when another attempt will follow; the while condition uses the same
                // test.
                if (mCurrentRetryCount <= mMaxRetryCount)
                {
                    SSLog.e(TAG, String.format(
                            Locale.US, "Retry donwload. (%d/%d) url: %s",
                            mCurrentRetryCount, mMaxRetryCount, mURL));
                }
            }
        }
        while (mCurrentRetryCount <= mMaxRetryCount);

        // The result is returned through the fields and the listener, not through this value.
        return null;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        // Cancelling the task always ends in this exception after the base handling.
        throw new IllegalStateException("Don't use cancel! Yet implemented ");
    }


    @Override
    protected void onPostExecute(Long l)
    {
        super.onPostExecute(l);

        if (mDownloadCompleteListener != null)
        {
            // Runs once, after all attempts, with the last attempt's response code, success flag
            // and timeout flag.
            mDownloadCompleteListener.onComplete(mResponseCode, mDownloaded, mTimeout);
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Long... values)
    {
        super.onProgressUpdate(values);
    }

    public interface OnDownloadCompleteListener
    {
        public void onComplete(int resultCode, Boolean completed, Boolean timeout);
    }
}
