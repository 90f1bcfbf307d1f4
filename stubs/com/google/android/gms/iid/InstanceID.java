package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for GCM's InstanceID: one token per sender and scope for this install (this process),
 * made on first request and dropped by deleteToken. An empty sender id fails with IOException.
 */
public class InstanceID
{
    private static final InstanceID gInst = new InstanceID();

    private final HashMap<String, String> mTokens = new HashMap<String, String>();

    public static InstanceID getInstance(Context context)
    {
        return gInst;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
    {
        if (TextUtils.isEmpty(authorizedEntity))
        {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "/" + scope;
        if (!mTokens.containsKey(key))
        {
            // Made locally with no server request, unlike GCM.
            mTokens.put(key, "gcm-" + UUID.randomUUID());
        }
        return mTokens.get(key);
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException
    {
        mTokens.remove(authorizedEntity + "/" + scope);
    }
}
