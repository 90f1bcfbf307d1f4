/*
 * Topic changes only touch an in-process set and run synchronously through Task; Firebase would
 * contact its servers.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** Stand-in for Firebase Messaging's topics: the subscribed topics are kept in-process. */
public class FirebaseMessaging
{
    private static final FirebaseMessaging gInst = new FirebaseMessaging();

    private final Set<String> mTopics = Collections.synchronizedSet(new HashSet<String>());

    public static FirebaseMessaging getInstance()
    {
        return gInst;
    }

    public Task<Void> subscribeToTopic(final String topic)
    {
        return new Task<Void>(new Callable<Void>()
        {
            @Override
            public Void call()
            {
                mTopics.add(topic);
                return null;
            }
        });
    }

    public Task<Void> unsubscribeFromTopic(final String topic)
    {
        return new Task<Void>(new Callable<Void>()
        {
            @Override
            public Void call()
            {
                mTopics.remove(topic);
                return null;
            }
        });
    }
}
