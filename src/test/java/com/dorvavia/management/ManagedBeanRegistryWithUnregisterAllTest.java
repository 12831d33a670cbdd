/*
 * Checks that ManagedBeanRegistryWithUnregisterAll forwards registrations to a mocked inner
 * registry. On unregisterAllManagedBeans it must unregister exactly the beans whose registration
 * returned true, once each.
 */
package com.dorvavia.management;

import com.dorvavia.test.common.TestBaseMockito;

import org.mockito.Mock;
import org.mockito.Mockito;

public class ManagedBeanRegistryWithUnregisterAllTest extends TestBaseMockito
{
    private ManagedBeanRegistryWithUnregisterAll target;

    @Mock
    ManagedBeanRegistry managedBeanRegistry;
    
    @Mock
    ManagedBeanName mBean1;
    
    @Mock
    ManagedBeanName mBean2;
    
    @Mock
    ManagedBeanName mBean3;
    
    Object object1 = new Object(); 
    Object object2 = new Object(); 
    Object object3 = new Object();

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        target = new ManagedBeanRegistryWithUnregisterAll(managedBeanRegistry);

        // Plain new Object() values match these stubs only by identity, so each test must register
        // with these same instances; calls that are not stubbed return false.
        Mockito.stub(managedBeanRegistry.registerManagedBean(mBean1, object1, Object.class)).toReturn(true);
        Mockito.stub(managedBeanRegistry.registerManagedBean(mBean2, object2, Object.class)).toReturn(true);
        Mockito.stub(managedBeanRegistry.registerManagedBean(mBean3, object3, Object.class)).toReturn(true);

    }
    
    public void testShouldUnregisterAllRegisteredBeans() throws Exception
    {
        target.registerManagedBean(mBean1, object1, Object.class);
        target.registerManagedBean(mBean2, object2, Object.class);
        target.unregisterAllManagedBeans();
        // The second call must not unregister again, since the default verify expects exactly one
        // call per bean.
        target.unregisterAllManagedBeans();
        Mockito.verify(managedBeanRegistry).unregisterManagedBean(mBean1);
        Mockito.verify(managedBeanRegistry).unregisterManagedBean(mBean2);
        
    }
    
    public void testShouldUnregisterAllNonFailingMbeans() throws Exception
    {
        target.registerManagedBean(mBean1, object1, Object.class);
        target.registerManagedBean(mBean2, object2, Object.class);
        // The failure for mBean1 must not stop mBean2 from being unregistered and must not
        // propagate, because the call below is not inside a try.
        Mockito.doThrow(new Exception()).when(managedBeanRegistry).unregisterManagedBean(mBean1);
        target.unregisterAllManagedBeans();        
        Mockito.verify(managedBeanRegistry).unregisterManagedBean(mBean2);
        
    }

    public void testShouldNotRegisterMbeansThatFailedRegestering() throws Exception
    {
        Mockito.doThrow(new Exception()).when(managedBeanRegistry).registerManagedBean(mBean1, object1, Object.class);
        // Returning false marks mBean2 as not registered, so it must be left out of the later
        // unregister pass.
        Mockito.stub(managedBeanRegistry.registerManagedBean(mBean2, object1, Object.class)).toReturn(false);
        
        try {            
            target.registerManagedBean(mBean1, object1, Object.class);
            // fail() throws an Error, which the catch of Exception below does not swallow, so the
            // test fails if registration does not rethrow.
            fail();
        } catch (Exception e) {}        
        target.registerManagedBean(mBean2, object1, Object.class);
        target.registerManagedBean(mBean3, object3, Object.class);
        
        target.unregisterAllManagedBeans();        
        // Only mBean3, which is stubbed to return true, was registered successfully.
        Mockito.verify(managedBeanRegistry).unregisterManagedBean(mBean3);
        Mockito.verify(managedBeanRegistry, Mockito.times(0)).unregisterManagedBean(mBean1);
        Mockito.verify(managedBeanRegistry, Mockito.times(0)).unregisterManagedBean(mBean2);
        
    }
    
}
