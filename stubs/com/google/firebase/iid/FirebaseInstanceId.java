package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Stand-in for Firebase's instance id: one token for this install (this process), made on first
 * use; deleteInstanceId drops it so the next request makes a new one.
 */
public class FirebaseInstanceId
{
    private static final FirebaseInstanceId gInst = new FirebaseInstanceId();

    private String mToken = null;

    public static FirebaseInstanceId getInstance()
    {
        return gInst;
    }

    public Task<InstanceIdResult> getInstanceId()
    {
        return new Task<InstanceIdResult>(new Callable<InstanceIdResult>()
        {
            @Override
            public InstanceIdResult call()
            {
                synchronized (FirebaseInstanceId.this)
                {
                    if (mToken == null)
                    {
                        mToken = "fcm-" + UUID.randomUUID();
                    }
                    return new InstanceIdResult(mToken);
                }
            }
        });
    }

    /**
     * Unlike Firebase's, this blocks on nothing and never throws IOException.
     */
    public synchronized void deleteInstanceId()
    {
        mToken = null;
    }
}
