package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play services' Task: the work runs in-process when the task is made, and a
 * completion listener is told at once. Tests make every new task fail by setting {@link #failure}.
 */
public class Task<TResult>
{
    /** When set, new tasks fail with this instead of doing their work (for tests). */
    public static Exception failure = null;

    private TResult mResult;
    private Exception mException;

    public Task(Callable<TResult> work)
    {
        mException = failure;
        if (mException == null)
        {
            try
            {
                mResult = work.call();
            }
            catch (Exception e)
            {
                mException = e;
            }
        }
    }

    public boolean isSuccessful()
    {
        return mException == null;
    }

    public TResult getResult()
    {
        if (mException != null)
        {
            throw new IllegalStateException(mException);
        }
        return mResult;
    }

    public Exception getException()
    {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        // Called at once on the caller's thread; Play services calls it later on the main thread.
        listener.onComplete(this);
        return this;
    }
}
