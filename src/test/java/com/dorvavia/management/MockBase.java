/*
 * Shared test fixtures: a factory for status-provider mocks, plus small interfaces and
 * implementors that pass or fail the proxy creation checks.
 */
package com.dorvavia.management;

import com.dorvavia.test.common.TestBaseMockito;

import java.rmi.RemoteException;

import javax.transaction.xa.XAException;

import org.mockito.Mockito;

public class MockBase extends TestBaseMockito
{
    public ServiceControlStatusProvider mockSCP(boolean serving)
    {
        ServiceControlStatusProvider scp = Mockito.mock(ServiceControlStatusProvider.class);
        // isProxyConnected returns the given value on every call, which decides whether the proxy
        // serves or throws its not-serving exception.
        Mockito.when(scp.isProxyConnected()).thenReturn(serving);
        return scp;
    }

    public interface TwoMethods
    {
        public void foo() throws XAException, ServiceNotAvailableException;
        public void bar() throws ServiceNotAvailableException;
    }
    
    public interface FaultyMethod
    {
        /**
         * Declares no exceptions, so proxy creation rejects it.
         */
        public void foo();        
    }
    
    public static class FaultyMethodImplementor
        implements FaultyMethod
    {
        public void foo()
        {
            // swallow
        }
    }
    
    public static class OneMethodImplementor
        implements OneMethod
    {
        public void foo() throws ServiceNotAvailableException, XAException, RemoteException
        {
            // swallow
        }
    }
    
    public interface OneMethod
    {
        /**
         * Declares all three types, so it passes the method check whether the api exception is
         * ServiceNotAvailableException, XAException or RemoteException.
         */
        public void foo() throws XAException, ServiceNotAvailableException, RemoteException;
    }    
}
