/*
 * An abstract dynamic-proxy handler that forwards each proxied call reflectively to a held stub.
 * When a call fails with ConnectException or NoSuchObjectException, it retries with growing
 * delays, asking the subclass to renew the stub between attempts. invoke first enforces a
 * cool-down after a recently exhausted retry chain. retryInvoke then recurses through retryConnect
 * until MAX_RETRY_COUNT is passed, and other failures are mapped by getThrowable. Subclasses
 * supply renewObject() and may override the protected hooks. Static helpers build a SHA-based hash
 * of a method's JVM descriptor and cache it; the digest and byte buffers they share are used only
 * under the methodHashes lock.
 */
package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public abstract class RetryingInvocationHandler implements InvocationHandler {
  
    protected static final String CLASS = RetryingInvocationHandler.class
            .getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Raw cache from Method to Long hash, read and filled only by getMethodHash inside a lock on
     * this map.
     */
    protected static final Map methodHashes = new HashMap();

    /**
     * getMethodDescriptor adds any method named toString, equals or hashCode here each time it
     * builds a descriptor.
     */
    protected static final Set dontDelegate = new HashSet();

    /**
     * Streams used for method hash calculation.
     */
    private static final ByteArrayOutputStream bos = new ByteArrayOutputStream(512);

    /**
     * Writes into bos; this stream, bos and sha1 are static and shared, so getMethodHash touches
     * them only while holding the methodHashes lock.
     */
    private static final DataOutputStream dos = new DataOutputStream(bos);
    private static final MessageDigest sha1;
    private static final Map baseTypes = new HashMap();

    static {
        baseTypes.put("byte", "B");
        baseTypes.put("char", "C");
        baseTypes.put("double", "D");
        baseTypes.put("float", "F");
        baseTypes.put("int", "I");
        baseTypes.put("long", "J");
        baseTypes.put("short", "S");
        baseTypes.put("boolean", "Z");
        baseTypes.put("void", "V");

        try {
            // A missing digest algorithm becomes an Error, so loading the class fails rather than
            // leaving sha1 unset.
            sha1 = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            throw new Error("Error getting SHA1", e);
        }
    }

    private final boolean SKIP_STUB = false;

    public static final int MAX_RETRY_COUNT = 4;

    /**
     * Indexed by retryNum - 1 in retryDelay: retry 1 sleeps 250 ms and retry 4 sleeps 16000 ms, so
     * a full chain of four retries sleeps 21250 ms.
     */
    public static final long[] RETRY_DELAYS = new long[] { 250, 1000, 4000,
            16000 };

    /**
     * After a retry chain is exhausted, checkRetryFailure rejects new calls until this many
     * milliseconds have passed.
     */
    public static final long WAIT_AFTER_FAILURE = 60 * 1000;// 1 min

    /**
     * Zero means no recent exhausted retry; retryFailure sets it and checkRetryFailure clears it
     * once the wait is over.
     */
    protected volatile long lastRetryFailureMillis = 0;

    protected Object stub;

    public RetryingInvocationHandler(Object object) {
        stub = object;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.reflect.InvocationHandler#invoke(Object, Method, Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        // May throw RemoteException before any attempt, during the cool-down after a failed retry
        // chain.
        checkRetryFailure();

        // Starts at retry 0; only a normally returned value reaches wrapResult.
        return wrapResult(retryInvoke(proxy, method, args, 0));
    }

    /**
     * Returns a result from executing a method with retries.
     * 
     * @param proxy
     *            The proxy, since a new object may be created.
     * @param method
     *            The method to execute.
     * @param args
     *            The method arguments.
     * @param retryNum
     *            The retry number.
     * 
     * @throws Throwable
     *             If the result is thrown by the remote server.
     */
    public Object retryInvoke(Object proxy, Method method, Object[] args,
            int retryNum) throws Throwable {
        // Per-call logging needs FINER on this class's logger, plus either a level of exactly
        // FINER on the interface's logger or FINEST here.
        final boolean DO_PROFILE = logger.isLoggable(Level.FINER);
        boolean DO_PROFILE_CALL = false;
        String interfaceName = null;
        long started = 0;
        Object retVal = null;
        // Retries call retryInvoke again from the catch blocks, so attempts nest and the finally
        // block logs once for each attempt.
        try {
            if (SKIP_STUB) {
                throw new ConnectException("Testing...");
            } else if (SKIP_STUB) {
                throw new NoSuchObjectException("Testing...");
            } else {
                if (DO_PROFILE) {
                    interfaceName = method.getDeclaringClass().getName();
                    DO_PROFILE_CALL = Logger.getLogger(interfaceName).getLevel() == Level.FINER
                            || logger.isLoggable(Level.FINEST);
                    if (DO_PROFILE_CALL) {
                        started = System.currentTimeMillis();
                        logger.logp(Level.FINER, interfaceName, method
                                .getName(), "RMI call", args);
                    }
                }

                // Call the remote method
                retVal = method.invoke(getStub(), args);
                // Reached only when the reflective call returned without throwing.
                retrySuccess();
                return retVal;
            }
        } catch (RuntimeException rex) {
            if (DO_PROFILE_CALL) {
                logger.logp(Level.FINER, interfaceName, method.getName(),
                        "RMI exception: " + rex);
            }
            throw rex;
        } catch (InvocationTargetException e) {
            // method.invoke wraps whatever the stub throws, so the cause is unwrapped to decide
            // between retrying and rethrowing.
            Throwable cause = e.getCause();

            if (cause instanceof ConnectException) {
                logger.logp(Level.FINEST, interfaceName, method.getName(),
                        "Retry", cause);
                return retryConnect(proxy, method, args, retryNum, cause);
            }

            if (cause instanceof NoSuchObjectException) {
                logger.logp(Level.FINEST, interfaceName, method.getName(),
                        "Retry", cause);
                return noSuchObject((NoSuchObjectException)cause, proxy,
                        method, args, retryNum);
            }

            // Falls back to the wrapper itself if it carries no cause.
            throw getThrowable(cause != null ? cause : e, method, interfaceName,
                    DO_PROFILE_CALL);
        } catch (ConnectException e) {
            logger.logp(Level.FINEST, interfaceName, method.getName(), "Retry",
                    e);
            return retryConnect(proxy, method, args, retryNum, e);
        } catch (NoSuchObjectException e) {
            return noSuchObject(e, proxy, method, args, retryNum);
        } catch (Exception e) {
            // Other reflective failures, such as IllegalAccessException, are wrapped by
            // getThrowable unless the method declares them.
            throw getThrowable(e, method, interfaceName, DO_PROFILE_CALL);
        } finally {
            // Also runs when an exception escapes, in which case the logged result is null.
            if (DO_PROFILE_CALL) {
                long elapsed = (System.currentTimeMillis() - started);
                logger.logp(Level.FINER, interfaceName, method.getName(),
                        "RMI return (" + elapsed + " ms)", new Object[] {
                                retVal });
            }
        }
    }

    private Throwable getThrowable(Throwable t, Method method,
            String interfaceName, boolean DO_PROFILE_CALL) {
        // RemoteExceptions and exceptions the method declares pass unchanged; undeclared checked
        // exceptions become UnexpectedException; runtime exceptions and Errors pass unchanged.
        if (t instanceof RemoteException || isDeclaredException(t, method)) {
            if (DO_PROFILE_CALL) {
                logger.logp(Level.FINER, interfaceName, method.getName(),
                        "RMI exception: " + t);
            }
        } else if (t instanceof Exception && !(t instanceof RuntimeException)) {
            t = new UnexpectedException("undeclared checked exception",
                    (Exception) t);
        }
        return t;
    }

    private Object retryConnect(Object proxy, Method method, Object[] args,
            int retryNum, Throwable t) throws Throwable {
        // Trace: the first failure moves 0 to 1, sleeps 250 ms, renews and calls again; a failure
        // at retry 4 moves to 5, which exceeds the limit, so five attempts at most are made before
        // the original t is thrown.
        retryNum++;
        if (retryNum <= MAX_RETRY_COUNT) {
            retryDelay(retryNum);
            renewObject(retryNum);
            return retryInvoke(proxy, method, args, retryNum);
        }
        // Starts the cool-down that invoke enforces through checkRetryFailure.
        retryFailure();
        throw t;
    }

    /**
     * Hook that does nothing by default; an override that throws stops the retry, because
     * noSuchObject and renewObject(int) call it first.
     */
    protected void assertNoSuchObjectException(NoSuchObjectException e)
            throws NoSuchObjectException {
    }

    private Object noSuchObject(NoSuchObjectException e, Object proxy,
            Method method, Object[] args, int retryNum) throws Throwable {
        assertNoSuchObjectException(e);
        // Retry on NoSuchObjectException too?
        logger.logp(Level.FINEST, CLASS, "noSuchObject", "Retry from "
                + method.getDeclaringClass().getName() + "." + method.getName(),
                e);
        // Shares the same counter as connection failures, so both kinds together are limited to
        // MAX_RETRY_COUNT retries.
        return retryConnect(proxy, method, args, retryNum, e);
    }

    /**
     * Returns a hash representing the given method.
     */
    protected static long getMethodHash(Method m) throws RemoteException {
        // Any failure, including an IOException from the stream, is reported as RemoteException.
        try {
            // The map should be synchronized on methodHashes.
            synchronized (methodHashes) {
                String methodDesc = null;
                boolean FINESTLOG = logger.isLoggable(Level.FINEST);
                if (FINESTLOG) {
                    methodDesc = m.getDeclaringClass().getName() + "."
                            + m.getName();
                    logger.logp(Level.FINEST, CLASS, "getMethodHash", "for "
                            + methodDesc);
                }
                Long hashLong = (Long) methodHashes.get(m);
                if (hashLong != null) {
                    return hashLong.longValue();
                }
                // writeUTF writes a two-byte length followed by the modified UTF-8 bytes of the
                // descriptor, and this sequence is what gets hashed.
                dos.writeUTF(getMethodDescriptor(m));
                dos.flush();
                sha1.update(bos.toByteArray());
                // Empties the shared buffer so the next method's bytes are hashed on their own.
                bos.reset();
                byte[] digest = sha1.digest();
                sha1.reset();

                long hash = 0;
                for (int i = 0; i < 8 && i < digest.length; i++) {
                    // Packs the first eight digest bytes little-endian, with digest[0] as the
                    // lowest byte; digests starting 0x01, 0x02 give low bits 0x0201. The shifted
                    // bytes never overlap, so the addition acts as OR.
                    hash += (long) (digest[i] & 0xFF) << (i * 8);
                }
                hashLong = new Long(hash);
                methodHashes.put(m, hashLong);
                if (FINESTLOG) {
                    logger.logp(Level.FINEST, CLASS, "getMethodHash",
                            "calculated new hash (" + hashLong.longValue()
                                    + ") for " + methodDesc);
                }
                return hashLong.longValue();
            }
        } catch (Exception e) {
            throw new RemoteException("error calculating method hash", e);
        }
    }

    /*
     * Returns the ("legacy") method descriptor string for the given method.
     * The descriptor is on the format <name>(<parameter types>)<return type>,
     * using JVM type descriptors, like foo(Ljava/lang/Object;I)V
     */
    protected static String getMethodDescriptor(Method m) {
        String name = m.getName();
        Class[] parameterTypes = m.getParameterTypes();
        StringBuffer sb = new StringBuffer(name).append('(');

        /*
         * Don't delegate toString, equals, hashCode.
         */
        if (name.equals("toString") || name.equals("equals")
                || name.equals("hashCode")) {
            // Registration happens as a side effect of building the descriptor, so it occurs only
            // for methods that were hashed.
            dontDelegate.add(m);
        }
        for (int i = 0; i < parameterTypes.length; i++) {
            appendTypeName(sb, parameterTypes[i]);
        }
        sb.append(')');
        // For example, String[] bar(long) gives bar(J)[Ljava/lang/String;.
        appendTypeName(sb, m.getReturnType());

        return sb.toString();
    }

    protected static void appendTypeName(StringBuffer sb, Class c) {
        if (c.isPrimitive()) {
            String name = c.getName();
            String baseType = (String) baseTypes.get(name);
            if (baseType == null) {
                baseType = name;
            }
            sb.append(baseType);
        } else if (c.isArray()) {
            sb.append(c.getName().replace('.', '/'));
        } else {
            // For example, java.lang.Object becomes Ljava/lang/Object;.
            sb.append('L').append(c.getName().replace('.', '/')).append(';');
        }
    }

    /**
     * These protected methods:
     * 
     * checkRetryFailure() retryFailure() retrySuccess()
     * 
     * can be overridden to implement retry policies. For example, stop retrying
     * if a certain number of errors occurred in the last x seconds by counting
     * number of errors in retryFailure and resetting the count in retrySuccess
     * in checkRetryFailure, if the count is equal to the max count, check if x
     * seconds have passed, if not, throw a RemoteException, as in the default
     * implementation.
     */
    protected void checkRetryFailure() throws RemoteException {
        if (lastRetryFailureMillis > 0) {
            if (System.currentTimeMillis() < lastRetryFailureMillis
                    + WAIT_AFTER_FAILURE) {
                throw new RemoteException(
                        "retry failed recently, try again later");
            } else {
                // Clears the mark once the wait has passed, so later calls skip the time check.
                lastRetryFailureMillis = 0;
            }
        }
    }

    protected void retryFailure() {
        lastRetryFailureMillis = System.currentTimeMillis();
    }

    protected void retrySuccess() {
    }

    protected boolean isDeclaredException(Throwable t, Method method) {
        // Check declared exceptions
        Class[] declaredExceptions = method.getExceptionTypes();
        boolean isDeclared = false;
        for (int i = 0; i < declaredExceptions.length; i++) {
            // Uses isAssignableFrom, so a subclass of a declared type counts; a declared
            // IOException matches a FileNotFoundException.
            if (declaredExceptions[i].isAssignableFrom(t.getClass())) {
                isDeclared = true;
                break;
            }
        }
        return isDeclared;
    }

    /**
     * Synchronized on this handler instance.
     */
    protected synchronized Object getStub() {
        return stub;
    }

    /**
     * Implemented by subclasses to re-acquire the target; renewObject(int) classifies what it
     * throws and decides whether to retry.
     */
    protected abstract void renewObject() throws Exception;

    /**
     * Hook that returns the result unchanged by default; invoke applies it to each successful
     * result.
     */
    protected Object wrapResult(Object result) {
        return result;
    }

    /**
     * Renew the object. Retries if ConnectException are thrown by
     * renewObject(). Re-throws all other exceptions.
     */
    protected void renewObject(int retryNum) throws RemoteException {
        try {
            logger.logp(Level.FINEST, CLASS, "renewObject", "retry no "
                    + retryNum);
            // Renewal retries continue the invoke's counter: a ConnectException while renewing at
            // retry 4 moves to 5, records the failure and throws, so the call is not attempted
            // again.
            renewObject();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Only a wrapped ConnectException is retried here; a wrapped RemoteException is
            // rethrown as is, and anything else is wrapped.
            if (cause instanceof ConnectException) {
                retryRenewObject(retryNum, (ConnectException) cause);
            } else {
                if (cause instanceof RemoteException) {
                    throw (RemoteException) cause;
                } else {
                    throw new RemoteException("Unexpected exception caught",
                            (cause != null ? cause : e));
                }
            }
        } catch (NoSuchObjectException e) {
            assertNoSuchObjectException(e);
            // Retry on NoSuchObjectException too?
            logger.logp(Level.FINEST, CLASS, "renewObject",
                    "Retry from renewObject()", e);
            retryRenewObject(retryNum, e);
        } catch (ConnectException e) {
            retryRenewObject(retryNum, e);
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // The message includes the stub's toString to identify the target.
            throw new RemoteException("Error reconnecting to '" + stub + "'", e);
        }
    }

    protected void retryRenewObject(int retryNum, RemoteException e)
            throws RemoteException {
        // Counts the same way as retryConnect, moving to the next slot in RETRY_DELAYS each time.
        retryNum++;
        if (retryNum <= MAX_RETRY_COUNT) {
            retryDelay(retryNum);
            renewObject(retryNum);
        } else {
            retryFailure();
            throw e;
        }
    }

    protected void retryDelay(int retryNum) {
        logger.logp(Level.FINEST, CLASS, "retryDelay", "retry no " + retryNum);
        // Clamps retryNum to the range 1 to 4 so the index stays inside RETRY_DELAYS.
        if (retryNum < 1) {
            retryNum = 1;
        }
        if (retryNum > MAX_RETRY_COUNT) {
            retryNum = MAX_RETRY_COUNT;
        }
        try {
            // An interrupt ends the sleep early and the retry goes ahead at once.
            Thread.sleep(RETRY_DELAYS[retryNum - 1]);
        } catch (InterruptedException ie) {
        }
    }
}
