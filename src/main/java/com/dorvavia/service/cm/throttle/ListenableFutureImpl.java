package com.dorvavia.service.cm.throttle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A ListenableFuture over another future. Running it (when the call is done) runs the listener;
 * a listener set after that runs at once.
 */
public class ListenableFutureImpl<T> implements ListenableFuture<T>, Runnable
{
    private volatile Future<T> _future;

    private Runnable _listener;

    private boolean _ran;

    /**
     * Sets the future whose result this future gives.
     */
    public void setFuture(Future<T> future)
    {
        _future = future;
    }

    public synchronized boolean hasListener()
    {
        return _listener != null;
    }

    public boolean setListenerIfMissing(Runnable listener)
    {
        boolean runNow;

        synchronized (this) {
            if (_listener != null) {
                return false;
            }

            _listener = listener;
            runNow = _ran;
        }

        if (runNow) {
            listener.run();
        }

        return true;
    }

    /**
     * Called once the call is done; runs the listener if one is set.
     */
    public void run()
    {
        Runnable listener;

        synchronized (this) {
            _ran = true;
            listener = _listener;
        }

        if (listener != null) {
            listener.run();
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return _future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled()
    {
        return _future.isCancelled();
    }

    public boolean isDone()
    {
        return _future.isDone();
    }

    public T get() throws InterruptedException, ExecutionException
    {
        return _future.get();
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return _future.get(timeout, unit);
    }
}
