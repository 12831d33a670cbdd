/*
 * Invocation handler behind a dynamic proxy that throttles calls to a wrapped service. invoke runs
 * calls on methods this handler implements itself, and routes every other call through a request
 * semaphore into throttledInvoke. There a CallIdentifer key lets concurrent calls with the same
 * method and an equal key share one backend task held in _pending, while each null-key call gets
 * its own. Every new task needs a pending permit and runs on the executor through MethodInvoker.
 * The caller waits only for what is left of the timeout, and each refusal or timeout is counted
 * and handed to the CallThrottler.
 */
package com.dorvavia.service.cm.throttle;

import com.dorvavia.common.concurrent.AlterableFIFOSemaphore;
import com.dorvavia.service.cm.timing.ProxyImplProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A proxy which can handle four types of problems.
 *
 * 1. Detect when a method call should be throttled.
 * 2. Optimize a call.
 * 3. Error handling of a service call.
 * 4. Making calls to a service asynchronous.
 *
 * Throttle will (seen from the caller):
 * * Try to minimize the requests made to the backend service by
 *   queuing identical calls.
 * * If too many outstanding calls are made to the backend service,
 *   reject services.
 * * If the backend will take to long time to respond, stop waiting for the
 *   outstanding result, and instead fallback on a reduced functionality.
 */
public class ProxyThrottle<T> implements InvocationHandler,
                                ThrottleSettings, ProxyImplProvider
{
    private T _service;

    private ExecutorService _executor;

    private CallIdentifer _identifier;

    /**
     * Backend calls still running, by method and key. Later callers with the same CallId join the
     * existing task instead of starting another, and MethodInvoker removes the entry when its call
     * ends.
     */
    private ConcurrentHashMap<CallId,CallValue> _pending;

    /**
     * Limits backend tasks. A permit is taken in throttledInvoke before a task is created and
     * given back in the finally block of MethodInvoker.call, or at once when a racing thread's
     * entry wins.
     */
    private AlterableFIFOSemaphore _pendingCount;

    /**
     * Limits callers inside invoke; the permit is released in invoke's finally block whatever
     * throttledInvoke does.
     */
    private AlterableFIFOSemaphore _requestCount;

    private CallThrottler _throttler;

    private CallListener _listener;

    /**
     * Volatile, so a value set through setTimeoutMillis on one thread is seen by invocations on
     * other threads.
     */
    private volatile long _timeoutNanos;

    /**
     * Counts each handoff to the throttler: no request permit, no pending permit, or a wait that
     * ran out.
     */
    private AtomicLong _timeouts = new AtomicLong(0);

    /**
     * Create an instance wrapping the service provided.
     */
    public static <T> T createThrottledService(Class<T> serviceInterface,
                                    T service,
                                    ThrottleParameters params)
    {
        // Initialised before the proxy exists, because id() depends on what init collects from the
        // interface.
        params.identifier.init(serviceInterface);
        // The proxy also implements ThrottleSettings and ProxyImplProvider, so callers can cast it
        // to tune limits or to reach this handler.
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                            new Class<?>[] {serviceInterface, ThrottleSettings.class, ProxyImplProvider.class},
                            new ProxyThrottle<T>(service, params)));
    }

    /**
     * Create a new throttling proxy.
     */
    public ProxyThrottle(T service,
                    ThrottleParameters params)
    {
        // Unbounded cached pool; the number of backend tasks is held down by _pendingCount, not by
        // the pool.
        _executor = Executors.newCachedThreadPool();
        _service = service;
        _throttler = params.throttler;
        _identifier = params.identifier;
        _timeoutNanos = TimeUnit.NANOSECONDS.convert(params.timeout, params.timeoutUnit);
        _pending = new ConcurrentHashMap<CallId, CallValue>(params.pendingMax);
        _pendingCount = new AlterableFIFOSemaphore(params.pendingMax, 0);
        // Receives the timeout converted back to milliseconds. Later calls to setTimeoutMillis do
        // not pass a new value to it.
        _requestCount = new AlterableFIFOSemaphore(params.requestsMax, TimeUnit.MILLISECONDS.convert(_timeoutNanos, TimeUnit.NANOSECONDS));
        _listener = params.listener;
    }
    
    /**
     * @inheritdoc
     */
    public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable
    {
        try {
            // Methods declared by a type this handler is run on the handler, not on the service,
            // and skip all throttling. That covers ThrottleSettings, ProxyImplProvider and the
            // hashCode, equals and toString methods of Object.
            if (method.getDeclaringClass().isInstance(this)) {
                return method.invoke(this, args);
            }
        } catch(InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause != null ? cause : e;
        }
        
        // Taken before waiting for a request permit, so that wait is charged to the same timeout
        // budget.
        long start = System.nanoTime();
        
        if (_requestCount.tryAcquireWait()) {
            try {
                return throttledInvoke(method, args, start);
            } finally {
                _requestCount.release();
            }
        } else {
            _timeouts.incrementAndGet();
            // The future is null because no backend call was started.
            return _throttler.throttle(method, args, null);
        }
    }
    

    private Object throttledInvoke(Method method, Object[] args, long start) throws Throwable {
        Object key = _identifier.id(method, args);
        
        CallValue future;
        if (key != null) {
            CallId id = new CallId(method, key);
            
            // A plain get comes first, so a caller that can join an existing call takes no pending
            // permit.
            CallValue oldValue = _pending.get(id);
            
            if (oldValue == null) {
                if (!_pendingCount.tryAcquire()) {
                    _timeouts.incrementAndGet();
                    return _throttler.throttle(method, args, null);
                }
                
                CallValue newValue = createCall(method, args, id);
                
                // putIfAbsent settles the race when two threads both saw no entry. The loser
                // returns its permit, drops its never-submitted task and waits on the winner's
                // task.
                oldValue = _pending.putIfAbsent(id, newValue);
                
                if (oldValue == null) {
                    _executor.submit(newValue.future);
                    future = newValue;
                } else {
                    _pendingCount.release();
                    future = oldValue;
                }
                
            } else {
                future = oldValue;
            }
        } else {
            // Calls without a key are never shared or recorded in _pending, so each one costs a
            // pending permit.
            if (!_pendingCount.tryAcquire()) {
                _timeouts.incrementAndGet();
                return _throttler.throttle(method, args, null);
            }
            future = createCall(method, args, null);
            _executor.submit(future.future);
        }
        
        try {

            // Remaining budget: with a 1000 ms timeout and 300 ms already spent, get waits at most
            // 700 ms. Once the budget is used up, get times out at once unless the task has
            // already finished.
            long nanos = (_timeoutNanos - Math.abs(
                            System.nanoTime() - start));
                    
            return future.future.get(nanos, TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            _timeouts.incrementAndGet();
            // The backend task keeps running, and its listenable future is handed to the
            // throttler, which may attach a listener to it.
            return _throttler.throttle(method, args, future.listener);
        } catch (ExecutionException e) {
            // MethodInvoker rethrows causes that are Exceptions without wrapping. An
            // InvocationTargetException therefore arrives here only when the service threw an
            // Error or another non-Exception Throwable, and it is unwrapped here.
            if (e.getCause() instanceof InvocationTargetException) {
                throw appendLocalStack(e.getCause().getCause());
            } else {
                throw appendLocalStack(e.getCause());
            }
        }
    }

    /**
     * Joins the stack traces of two threads: first the exception's frames from the worker, then a
     * marker frame THROTTLE.DELIMITER(proxy_throttle:1), then the caller's frames. With 5 worker
     * frames and 10 local frames the array has 16 slots and the marker sits at index 5. The
     * exception passed in is changed in place and returned.
     */
    private Throwable appendLocalStack(Throwable exception) {
        Throwable stack = new Throwable();
        StackTraceElement[] thisStack = stack.getStackTrace();
        StackTraceElement[] thatStack = exception.getStackTrace();
        StackTraceElement[] st = new StackTraceElement[thisStack.length + thatStack.length + 1];
        System.arraycopy(thatStack, 0, st, 0, thatStack.length);
        st[thatStack.length] = new StackTraceElement("THROTTLE", "DELIMITER", "proxy_throttle", 1);
        System.arraycopy(thisStack, 0, st, thatStack.length + 1, thisStack.length);
        
        exception.setStackTrace(st);
        return exception;
    }

    /**
     * MethodInvoker needs listTask as its finale before the FutureTask exists. listTask is
     * therefore linked to that task afterwards, before anything is submitted.
     */
    private CallValue createCall(Method method, Object[] args, CallId id) {
        ListenableFutureImpl<Object> listTask = new ListenableFutureImpl<Object>();
        MethodInvoker invoker = new MethodInvoker(method, args, listTask, id);
        FutureTask<Object> newTask = new FutureTask<Object>(invoker);
        listTask.setFuture(newTask);
        return new CallValue(newTask, listTask);
    }

    /**
     * @inheritdoc
     */
    public Object getProxyImpl()
    {
        return this;
    }
    
    public T getService()
    {
        return _service;
    }
    
    public long getTimeoutMillis()
    {
        return TimeUnit.MILLISECONDS.convert(_timeoutNanos, TimeUnit.NANOSECONDS);
    }

    public void setTimeoutMillis(long timeoutMillis)
    {
        _timeoutNanos = TimeUnit.NANOSECONDS.convert(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public long getTimedoutRequests()
    {
        return _timeouts.get();
    }

    @Override
    public int getCurrentRequests()
    {
        // Permits in use: with a maximum of 20 and 17 available, this returns 3.
        return (_requestCount.getMaxPermits() - _requestCount.availablePermits());
    }

    @Override
    public int getMaxRequests()
    {
        return _requestCount.getMaxPermits();
    }

    @Override
    public long getRejectedRequests()
    {
        return _requestCount.getRejectedThreads();
    }

    @Override
    public void setMaxRequests(int max)
    {
        _requestCount.setMaxPermits(max);
    }

    @Override
    public int getCurrentPending()
    {
        return (_pendingCount.getMaxPermits() - _pendingCount.availablePermits());
    }

    @Override
    public int getMaxPending()
    {
        return _pendingCount.getMaxPermits();
    }

    @Override
    public long getRejectedPending()
    {
        return _pendingCount.getRejectedThreads();
    }

    @Override
    public void setMaxPending(int max)
    {
        _pendingCount.setMaxPermits(max);
    }

    private static class CallValue
    {
        public final FutureTask<Object> future;

        public final ListenableFutureImpl<Object> listener;

        public CallValue(FutureTask<Object> future,
                        ListenableFutureImpl<Object> listener)
        {
            this.future = future;
            this.listener = listener;
        }
        
    }
    
    /**
     * Map key pairing a method with an identifier key. Equality uses key.equals, so a
     * multi-parameter key from AnnotatedCallIdentifier is compared element by element as a List.
     */
    private static class CallId
    {
        public final Method method;
        
        public final Object key;

        public CallId(Method method, Object key)
        {
            this.method = method;
            this.key = key;
        }    
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((method == null) ? 0 : method.hashCode());
            return result;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CallId other = (CallId) obj;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            if (method == null) {
                if (other.method != null)
                    return false;
            } else if (!method.equals(other.method))
                return false;
            return true;
        }
        
    }
    
    /**
     * Performs the real service call on an executor thread, then does the cleanup shared by every
     * caller of that call.
     */
    private class MethodInvoker implements Callable<Object>
    {
        private final Method _method;
        private final Object[] _args;
        private final Runnable _finale;
        private final CallId _callId;

        public MethodInvoker(Method method, Object[] args, Runnable finale, CallId callId)
        {
            _method = method;
            _args = args;
            _finale = finale;
            _callId = callId;
        }

        public Object call() throws Exception
        {
            try {
                // enter sits inside the try, so leave and the cleanup still run if enter throws.
                _listener.enter(_method, _args);
                return _method.invoke(_service, _args);
            }
            catch (InvocationTargetException e) {
                // Exception causes are thrown bare so that the FutureTask records the service's
                // own exception; other throwables stay wrapped.
                if (e.getCause() instanceof Exception) {
                        throw (Exception)e.getCause();
                }
                throw e;
            } finally {
                // Cleanup order: free the pending permit, then run the finale on another executor
                // thread, then remove the shared entry so later calls start a new backend call,
                // and last notify the listener.
                _pendingCount.release();
                _executor.submit(_finale);
                if (_callId != null) {
                    _pending.remove(_callId);
                }
                _listener.leave(_method, _args);
            }
        }
    }
}
