/*
 * Caches one OkHttpClient for each pair of connect and read timeouts, so callers that use the same
 * timeouts share one client and its connection pool.
 */
package kr.co.sysavan.sspatcher;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 타임아웃 쌍마다 하나의 OkHttpClient 를 공유한다.
 */
public class SSOkHttpClient
{
    private static final HashMap<String, OkHttpClient> gClients = new HashMap<>();

    /**
     * Synchronized, so two threads asking for the same pair at once still get a single client.
     */
    public static synchronized OkHttpClient getSharedHttpClient(long connectTimeoutInMS, long readTimeoutInMS)
    {
        // The key is "connect/read" in milliseconds; (10000, 10000) gives "10000/10000". The slash
        // keeps pairs such as (1, 23) and (12, 3) from sharing a key.
        String key = connectTimeoutInMS + "/" + readTimeoutInMS;
        OkHttpClient client = gClients.get(key);
        if (client == null)
        {
            client = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeoutInMS, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutInMS, TimeUnit.MILLISECONDS)
                    .build();
            gClients.put(key, client);
        }
        return client;
    }
}
