/*
 * Runs one job off the main thread. execute calls onPreExecute at once on the calling thread,
 * hands doInBackground to a shared pool, then posts the result back to the main looper for
 * onPostExecute. Status moves from PENDING to RUNNING in execute, and to FINISHED on the main
 * thread after the result step.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and onPreExecute/onPostExecute on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * A cached pool: idle threads are reused and new ones are made as needed, shared by all tasks.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    /**
     * volatile, since the main thread writes these fields and the worker reads them.
     */
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * Sets a flag only. Before the worker starts, the flag skips doInBackground; after that, it
     * drops onPostExecute. A running job is not stopped, and the result is always true.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = cancelled ? null : doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled)
                            onPostExecute(result);
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }
}
