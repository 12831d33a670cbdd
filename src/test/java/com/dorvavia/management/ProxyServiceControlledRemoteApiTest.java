/*
 * Drives proxies from ProxyServiceControlledRemoteApi.create over the one-method OneMethod
 * interface, with a mocked RemoteClientTester as the handle source and a mocked FailureHandler.
 * Each test calls proxy.foo() and then verifies how many times the handle was fetched, whether a
 * fast retry was requested and with which handle, and what the failure handler received. Together
 * the tests fix the retry contract: at most one fast retry per call, and a failure that outlasts
 * it goes to the handler and surfaces as a RemoteException.
 */
package com.dorvavia.management;

import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.rmi.RemoteException;

import com.dorvavia.management.RemoteClientTest.RemoteClientTester;

public class ProxyServiceControlledRemoteApiTest
extends MockBase
{    
    /**
     * Tests the case where a ServiceNotAvailableException occurs
     * when getting the remote handle. 
     * Fast retry is declined and the exception is thrown.
     */
    public void testInvocationCouldNotGetHandle()
    throws Exception
    {
        ServiceControlStatusProvider scp = mockSCP(true);
        
        ServiceNotAvailableException exception = new ServiceNotAvailableException("");
        RemoteClientTester remoteClient = mock(RemoteClientTester.class);
        // Handle acquisition fails here, so the proxy never gets an object to invoke foo on.
        when(remoteClient.getRemoteHandle()).thenThrow(exception);
        // The verify below shows the proxy asks for a fast retry with a null handle when none was
        // obtained; returning false declines it.
        when(remoteClient.doFastRetry(null, exception)).thenReturn(false);
        FailureHandler fh = mock(FailureHandler.class);
        // The handler sees the same null handle and the original exception, and the test expects
        // the call to end in a RemoteException.
        when(fh.handleFailure(null, exception)).thenReturn(exception);
        
        OneMethod proxy = 
            (OneMethod)
            ProxyServiceControlledRemoteApi.create
            (OneMethod.class,
             remoteClient,
             fh,
             scp,
             "",
             ServiceNotAvailableException.class);
        try {
            proxy.foo();
            fail
                ("Previous line should throw exception due to " +
                 "failed getRemoteHandle().");
        } catch (RemoteException exception2) {
            // Expected.
        }

        verify(remoteClient, times(1)).getRemoteHandle();
        verify(remoteClient, times(1)).doFastRetry(null, exception);
        verify(fh, times(1)).handleFailure(null, exception);
    }    

    /**
     * Succesful fast retry and succeding invocation after fast retry.
     */
    public void testInvocationSucessfulFastRetry()
    throws Exception
    {
        ServiceControlStatusProvider scp = mockSCP(true);
        
        Exception retryException = new RemoteException("");
        OneMethod implementor = mock(OneMethod.class);
        // The first call throws a RemoteException and the second returns normally, so the outcome
        // depends on the proxy retrying exactly once.
        doThrow(retryException).doNothing().when(implementor).foo();
        
        RemoteClient remoteClient = mock(RemoteClientTester.class);
        when(remoteClient.getRemoteHandle()).thenReturn(implementor);
        when(remoteClient.doFastRetry(implementor, retryException)).thenReturn(true);
        
        // The failure handler is null, so this passes only if the proxy never consults it when the
        // retried call succeeds.
        OneMethod proxy = 
            (OneMethod)
            ProxyServiceControlledRemoteApi.create
            (OneMethod.class,
             remoteClient,
             null,
             scp,
             "",
             ServiceNotAvailableException.class);
        proxy.foo();

        // Two fetches, one for each attempt.
        verify(remoteClient, times(2)).getRemoteHandle();
        verify(remoteClient, times(1)).doFastRetry(implementor, retryException);
    }    

    /**
     * Failed fast retry and failed re-invocation after fast retry.
     * Throws since FailureHandler.handleFailure returns a
     * ServiceNotAvailableException.
     */
    public void testInvocationFailedFastRetry()
    throws Exception
    {
        ServiceControlStatusProvider scp = mockSCP(true);
        
        Exception retryException = new RemoteException("");
        OneMethod implementor = mock(OneMethod.class);
        // Every call throws, so the retried attempt fails as well.
        doThrow(retryException).when(implementor).foo();
        
        RemoteClient remoteClient = mock(RemoteClientTester.class);
        when(remoteClient.getRemoteHandle()).thenReturn(implementor);
        when(remoteClient.doFastRetry(implementor, retryException)).thenReturn(true);
        
        FailureHandler fh = mock(FailureHandler.class);
        // Here the handler receives the handle that the failing call used, not null as in the
        // first test.
        when(fh.handleFailure(implementor, retryException)).thenReturn(new ServiceNotAvailableException());
        
        OneMethod proxy = 
            (OneMethod)
            ProxyServiceControlledRemoteApi.create
            (OneMethod.class,
             remoteClient,
             fh,
             scp,
             "",
             ServiceNotAvailableException.class);
        
        try {
            proxy.foo();
            fail
                ("Previous line should throw exception due to " +
                 "method invocation remote execption.");
        } catch (RemoteException exception){
            // Expected.
        }

        // foo runs twice but doFastRetry only once: the second failure goes straight to the
        // handler instead of retrying again.
        verify(implementor, times(2)).foo();
        verify(remoteClient, times(2)).getRemoteHandle();
        verify(remoteClient, times(1)).doFastRetry(implementor, retryException);
        verify(fh, times(1)).handleFailure(implementor, retryException);
    }    

    /**
     * Exception thrown when getting the remote handle fails and the
     * failure handler returns null. Fast retry is declined.
     */
    public void testInvocationThrowsException()
    throws Exception
    {
        ServiceControlStatusProvider scp = mockSCP(true);

        Exception exception = new ServiceNotAvailableException("");
        RemoteClientTester remoteClient = mock(RemoteClientTester.class);
        when(remoteClient.getRemoteHandle()).thenThrow(exception);
        when(remoteClient.doFastRetry(null, exception)).thenReturn(false);
        
        FailureHandler fh = mock(FailureHandler.class);
        // Unlike the first test, the handler returns null; the call must still fail with a
        // RemoteException instead of returning normally.
        when(fh.handleFailure(null, exception)).thenReturn(null);
        
        OneMethod proxy = 
            (OneMethod)
            ProxyServiceControlledRemoteApi.create
            (OneMethod.class,
             remoteClient,
             fh,
             scp,
             "",
             ServiceNotAvailableException.class);
         
        try {
            proxy.foo();
            fail
                ("Previous line should throw exception.");
        } catch (RemoteException exception2) {
            // Expected
        }

        verify(remoteClient, times(1)).getRemoteHandle();
        verify(remoteClient, times(1)).doFastRetry(null, exception);
        verify(fh, times(1)).handleFailure(null, exception);
    }    
}
