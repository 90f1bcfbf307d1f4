/*
 * Keeps the paid-user flag in private SharedPreferences and tells registered listeners when
 * setPaidUser actually changes it. The listeners live in one static list guarded by its own lock.
 * Notification runs on the caller's thread after the new value is committed, so a listener that
 * calls isPaidUser sees the new value.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

import java.util.ArrayList;

/**
 * 결제 사용자 여부. 구매가 성공하거나 복원에서 구매가 발견되면 paid 가 되고, 리스너에 알린다.
 */
public class PurchaseStatus
{
    private static final String PREF_NAME = "sspatcher_purchase_status";
    private static final String KEY_PAID = "paid_user";

    private static final ArrayList<Listener> gListeners = new ArrayList<>();

    public interface Listener
    {
        void onPaidUserChanged(Context context, boolean paid);
    }

    public static boolean isPaidUser(Context context)
    {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PAID, false);
    }

    public static void setPaidUser(Context context, boolean paid)
    {
        // Setting the value it already has is a no-op, so listeners hear only real changes.
        if (isPaidUser(context) == paid)
        {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PAID, paid).commit();
        ArrayList<Listener> listeners;
        synchronized (gListeners)
        {
            // Iterates over a copy, so callbacks run without the lock held, and a listener that
            // calls addListener does not disturb the loop.
            listeners = new ArrayList<>(gListeners);
        }
        for (Listener listener : listeners)
        {
            listener.onPaidUserChanged(context, paid);
        }
    }

    public static void addListener(Listener listener)
    {
        synchronized (gListeners)
        {
            // A listener that is already present (by equals) is not added again, so it is called
            // once per change.
            if (!gListeners.contains(listener))
            {
                gListeners.add(listener);
            }
        }
    }
}
