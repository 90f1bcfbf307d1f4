/*
 * Runs a task in three steps: onPreExecute on the thread that calls execute, doInBackground on the
 * given executor, then onPostExecute on the main thread with the result. The task object is
 * returned so calls can be chained.
 */
package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * AsyncTask 대체: doInBackground 는 주어진 Executor 에서, 나머지 콜백은 메인 스레드에서 실행된다.
 */
public abstract class SSAsyncTask<Params, Progress, Result>
{
    /**
     * Bound to the main looper once, when the class loads, so onPostExecute always runs on the
     * main thread, whichever thread called execute.
     */
    private static final Handler gMainHandler = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute()
    {
    }

    protected void onPostExecute(Result result)
    {
    }

    protected void onProgressUpdate(Progress... values)
    {
    }

    protected void onCancelled()
    {
    }

    @SafeVarargs
    public final SSAsyncTask<Params, Progress, Result> execute(Executor executor, final Params... params)
    {
        // Runs synchronously before the work is queued, on the caller's thread, which is not
        // necessarily the main thread.
        onPreExecute();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // If doInBackground throws, nothing is posted, so onPostExecute is not called for
                // this run.
                final Result result = doInBackground(params);
                gMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
