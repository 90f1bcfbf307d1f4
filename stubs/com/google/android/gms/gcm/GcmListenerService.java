package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Stand-in for GCM's listener service: an Android service whose message callback the push code overrides. */
public abstract class GcmListenerService extends Service
{
    public void onMessageReceived(String from, Bundle data)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
