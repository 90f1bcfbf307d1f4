/*
 * Holds a message id, an optional notification and a data map that null turns empty, all fixed at
 * construction.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase's RemoteMessage: an id, the data entries and an optional notification. */
public class RemoteMessage
{
    public static class Notification
    {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body)
        {
            mTitle = title;
            mBody = body;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getBody()
        {
            return mBody;
        }
    }

    private final String mMessageId;
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(String messageId, Map<String, String> data, Notification notification)
    {
        mMessageId = messageId;
        mData = data != null ? data : new HashMap<String, String>();
        mNotification = notification;
    }

    public String getMessageId()
    {
        return mMessageId;
    }

    public Map<String, String> getData()
    {
        return mData;
    }

    public Notification getNotification()
    {
        return mNotification;
    }
}
