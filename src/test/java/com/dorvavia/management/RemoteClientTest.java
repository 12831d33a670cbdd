/*
 * Exercises RemoteClient's handle cache, retry classification and fast retry through
 * RemoteClientTester, whose createRemoteHandle returns whatever its public _handle field holds.
 * Changing _handle between calls shows whether getRemoteHandle reused the cached handle or created
 * a new one, so each step depends on the cache state left by the step before it.
 */
package com.dorvavia.management;

import com.dorvavia.test.common.TestBase;

import java.rmi.ConnectException;

public class RemoteClientTest
extends TestBase
{
    public RemoteClientTester _rc;

    @Override
    public void setUp()
    throws Exception 
    {
        _rc = new RemoteClientTester();
    }

    /**
     * Get and drop.
     */
    public void testGetDrop()
    throws Exception
    {
        Object handle1 = new Object();
        Object handle2 = new Object();
        Object handle3 = new Object();

        _rc._handle = handle1;
        assertTrue("Unexpeced handle.", handle1 == _rc.getRemoteHandle());
        assertTrue("Unexpeced handle.", handle1 == _rc.getRemoteHandle());
        _rc._handle = handle2;
        // Still handle1: creation only happens while the cache is empty, so the new _handle is not
        // used until a drop.
        assertTrue("Unexpeced handle.", handle1 == _rc.getRemoteHandle());

        // A drop clears the cache only when the argument is the cached handle itself or null.
        assertFalse("Should not drop.", _rc.dropRemoteHandle(handle2));
        assertTrue("Unexpeced handle.", handle1 == _rc.getRemoteHandle());
        assertTrue("Should drop.", _rc.dropRemoteHandle(handle1));
        // The cache is already empty and handle2 is not null, so nothing matches and the result is
        // false.
        assertFalse("Should not drop.", _rc.dropRemoteHandle(handle2));
        assertTrue("Unexpeced handle", handle2 == _rc.getRemoteHandle());
        _rc._handle = handle3;
        // Null drops whatever is cached, so the next get creates handle3.
        assertTrue("Should drop.", _rc.dropRemoteHandle(null));
        assertTrue("Unexpeced handle", handle3 == _rc.getRemoteHandle());
    }

    /**
     * Tests isRetryException.
     */
    public void testRetryException()
    throws Exception
    {
        Exception e = new Exception();
        assertFalse
            ("Should not be retry exception.", 
             _rc.isRetryException(e));
        
        e = new ConnectException("");
        assertTrue
            ("Should be retry exception.", 
             _rc.isRetryException(e));

        e = new Exception(new ConnectException(""));
        // Only the top-level type is checked (apart from MarshalException with a SocketException
        // cause), so a retryable cause one or more levels down never counts.
        assertFalse
            ("Should not be retry exception.", 
             _rc.isRetryException(e));
        
        e = new Exception(new Throwable(new ConnectException("")));
        assertFalse
            ("Should not be retry exception.", 
             _rc.isRetryException(e));

        e = new Exception(new Error(new ConnectException("")));
        assertFalse
            ("Should not be retry exception.", 
             _rc.isRetryException(e));

        e = new RuntimeException(new Exception(new Error(new ConnectException(""))));
        assertFalse
            ("Should not be retry exception.", 
             _rc.isRetryException(e));

        e = new RuntimeException(new Exception(new ConnectException("")));
        assertFalse
            ("Should not be retry exception.", 
             _rc.isRetryException(e));
    }    

    /**
     * Tests doFastRetry.
     */
    public void testDoFastRetry()
    throws Exception
    {
        Object handle1 = new Object();
        Object handle2 = new Object();
        Object handle3 = new Object();

        // Initialize handle and fail fast retry on non-retry exception and wrong handle.
        _rc._handle = handle1; 
        _rc.getRemoteHandle();
        Throwable t = new Exception();
        // A non-retryable Exception returns false before any drop is attempted, leaving handle1
        // cached.
        assertFalse
            ("Fail, not a retry Exception.",
             _rc.doFastRetry(handle1, t));
        t = new ConnectException("");
        // Retryable, but handle2 is not the cached handle1, so the drop and the retry are refused.
        assertFalse
            ("Fail, not correct handle.",
             _rc.doFastRetry(handle2, t));
        
        // Successful fast retry.
        t = new ConnectException("");        
        _rc._handle = handle2;
        // handle1 matches the cache, so it is dropped and the next get builds a handle from
        // _handle, now handle2.
        assertTrue
            ("Should be true, correct handle.",
             _rc.doFastRetry(handle1, t));
        assertTrue
            ("New handle should be handle2.",
             handle2 == _rc.getRemoteHandle());

        // Non specified handle (null) should retry.
        t = new Throwable();
        _rc._handle = handle3;
        // A plain Throwable is not an Exception, so the retry-type check is skipped; the null
        // handle then drops unconditionally.
        assertTrue
            ("Should be true, null handle.",
             _rc.doFastRetry(null, t));
        assertTrue
            ("New handle should be handle3.",
             handle3 == _rc.getRemoteHandle());
    }    

    /**
     * Class to test abstract class RemoteClient.
     *
     * Returns the object in _handle as handle and throws
     * only if _createThrows is set.
     */
    public static class RemoteClientTester extends RemoteClient 
    {
        /**
         * When true, createRemoteHandle throws ServiceNotAvailableException instead of returning
         * _handle.
         */
        public boolean _createThrows;
        /**
         * Returned by each creation; assigning it affects only the next creation after the cache
         * has been cleared.
         */
        public Object _handle = new Object();
        
        public RemoteClientTester()
        {
            super("tester");
        }

        @Override
        protected Object createRemoteHandle() throws ServiceNotAvailableException {
            if (_createThrows) {
                throw new ServiceNotAvailableException();
            }
            return _handle;
        }
    }
    
}
