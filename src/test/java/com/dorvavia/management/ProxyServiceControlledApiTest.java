/*
 * Exercises ProxyServiceControlledApi.create and calls made through its proxy: rejected apis, the
 * not-serving path, a plain forwarded call, and failures routed through the FailureHandler.
 * Whether that handler returns null or an exception decides which exception the caller sees.
 */
package com.dorvavia.management;

import javax.transaction.xa.XAException;

import org.mockito.Mockito;

public class ProxyServiceControlledApiTest extends MockBase
{
    public OneMethodImplementor _implementor;
    
    public void setUp() throws Exception
    {
        _implementor = new OneMethodImplementor();
    }
    
    public void testInvalidApi() throws Exception
    {        
        try
        {
            // TwoMethods passes the exception check, but OneMethodImplementor does not implement
            // it, so the isInstance test in create throws first; the null handler and provider are
            // never used.
            ProxyServiceControlledApi.create(TwoMethods.class, new OneMethodImplementor(), null, null, "", ServiceNotAvailableException.class);
            fail("Previous line should throw exception.");
        }
        catch (NoSuchMethodException e)
        {
            // expected
        }
        try
        {
            // Here the implementor matches, so the failure comes from foo declaring no exception
            // assignable from ServiceNotAvailableException.
            ProxyServiceControlledApi.create(FaultyMethod.class, new FaultyMethodImplementor(), null, null, "", ServiceNotAvailableException.class);
            fail("Previous line should throw exception.");
        }
        catch (NoSuchMethodException e)
        {
            // expected
        }        
    }
    
    public void testNotSerivingInvocation() throws Exception
    {
        ServiceControlStatusProvider scp = mockSCP(false);
        
        // With the provider reporting false, invoke throws the not-serving exception before it
        // looks up the implementor and outside the InvocationTargetException catch, so the null
        // FailureHandler is never reached.
        OneMethod proxy = (OneMethod) ProxyServiceControlledApi.create(OneMethod.class, _implementor, 
            null, scp, "", ServiceNotAvailableException.class);
        
        try
        {            
            proxy.foo();
            fail("Previous line should throw exception.");
        }
        catch (Exception e)
        {            
            // Catching Exception and then testing its type makes an unexpected checked exception
            // fail with its class name instead of escaping the test.
            if (! (e instanceof ServiceNotAvailableException))
                fail("e should be a ServiceNotAvailableException, was "+e.getClass().getName()+".");
        }
        
        Mockito.verify(scp).isProxyConnected();  
    }    
    
    public void testInvocation() throws Exception
    {
        ServiceControlStatusProvider scp = mockSCP(true);
        OneMethod implementor = Mockito.mock(OneMethod.class);
        // Stubs foo as a no-op so the forwarded call returns normally.
        Mockito.doNothing().when(implementor).foo();
    
        OneMethod proxy = (OneMethod) ProxyServiceControlledApi.create(OneMethod.class, implementor, 
            null, scp, "", ServiceNotAvailableException.class);
        
        // The mock's foo is reached through Method.invoke on the stored implementor once the
        // status check passes.
        proxy.foo();
        Mockito.verify(scp).isProxyConnected();    
        Mockito.verify(implementor).foo();
    }

    public void testInvocationWithException() throws Exception
    {
        ServiceControlStatusProvider scp = mockSCP(true);
        XAException exception = new XAException();
        OneMethod implementor = Mockito.mock(OneMethod.class);
        Mockito.doThrow(exception).when(implementor).foo();
        
        FailureHandler fh = Mockito.mock(FailureHandler.class);
        // A null result makes handleException rethrow the cause unwrapped from
        // InvocationTargetException, so the caller gets the original XAException.
        Mockito.when(fh.handleFailure(implementor, exception)).thenReturn(null);
        
        OneMethod proxy = (OneMethod) ProxyServiceControlledApi.create(OneMethod.class, implementor, 
            fh, scp, "", ServiceNotAvailableException.class);
        
        try
        {
            proxy.foo();
            fail("Previous line should throw exception.");
        }
        catch (XAException e)
        {
            // expected
        }
        
        Mockito.verify(implementor).foo();
        Mockito.verify(fh).handleFailure(implementor, exception);        
        Mockito.verify(scp).isProxyConnected();
    }    
    
    public void testInvocationNotAvailable() throws Exception
    {
        ServiceControlStatusProvider scp = mockSCP(true);
        XAException exception = new XAException();
        OneMethod implementor = Mockito.mock(OneMethod.class);
        Mockito.doThrow(exception).when(implementor).foo();
        
        FailureHandler fh = Mockito.mock(FailureHandler.class);
        // A non-null result is thrown in place of the implementor's XAException.
        Mockito.when(fh.handleFailure(implementor, exception)).thenReturn(new ServiceNotAvailableException());
        
        OneMethod proxy = (OneMethod) ProxyServiceControlledApi.create(OneMethod.class, implementor, 
            fh, scp, "", ServiceNotAvailableException.class);
        
        try 
        {
            proxy.foo();
            fail("Previous line should throw exception.");
        }
        catch (ServiceNotAvailableException e)
        {
            // expected
        }

        Mockito.verify(implementor).foo();
        Mockito.verify(fh).handleFailure(implementor, exception);        
        // One call to foo means one status check.
        Mockito.verify(scp).isProxyConnected();        
    }    
}
