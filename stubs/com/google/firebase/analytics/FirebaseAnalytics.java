/*
 * User properties only land in an in-process map; Firebase would upload them.
 */
package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;

/** Stand-in for Firebase Analytics: user properties are kept in-process. */
public class FirebaseAnalytics
{
    private static FirebaseAnalytics gInst;

    private final HashMap<String, String> mUserProperties = new HashMap<String, String>();

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (gInst == null)
        {
            gInst = new FirebaseAnalytics();
        }
        return gInst;
    }

    public synchronized void setUserProperty(String name, String value)
    {
        mUserProperties.put(name, value);
    }
}
