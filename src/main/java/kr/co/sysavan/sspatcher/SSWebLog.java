/*
 * Sends each log line as a JSON POST on OkHttp's background threads through the shared 10-second
 * client. A failed send is logged locally and dropped. The target host can be overridden through
 * SSServerUrl.
 */
package kr.co.sysavan.sspatcher;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 게임 로그 서버로 로그 한 줄(JSON)씩 백그라운드에서 POST 한다. 실패한 줄은 버린다.
 */
public class SSWebLog
{
    private static final String TAG = "SSWebLog";
    static final String LOG_URL = "https://log.gameservice.example/ssiap/log";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final SSWebLog gInst = new SSWebLog();

    public static SSWebLog inst()
    {
        return gInst;
    }

    /** 로그용 현재 시각 (yyyyMMddHHmmss, 단말 시간대) */
    public static String getStringTime()
    {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe;
        // Locale.US keeps the 14 digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public void addLog(final String jsonLine)
    {
        // The URL is resolved again on every call, so a change to the override property takes
        // effect with the next line sent.
        Request request = new Request.Builder()
                .url(SSServerUrl.resolve(LOG_URL))
                .post(RequestBody.create(jsonLine, JSON))
                .build();
        SSOkHttpClient.getSharedHttpClient(10000, 10000).newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                SSLog.e(TAG, "addLog failed: " + jsonLine, e);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                // Closing the response releases its connection. The status code is not examined,
                // so a server error response is treated like success.
                response.close();
            }
        });
    }
}
