/*
 * Mockito tests of DummyApplicationComponentImpl covering managed bean bookkeeping and module
 * directory resolution. setUp creates a fresh component and a mocked ApplicationComponent for each
 * test. Tests stub the application so that looking up the compound name returns that mock, whose
 * getServiceControl returns the real component. The init test fixes the exact order of registry
 * calls across add, init, remove, add and destroy.
 */
package com.dorvavia.application;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.ManagedBeanRegistry;

import java.io.File;

import org.mockito.InOrder;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class ApplicationComponentImplTest extends MockBase
{

    DummyApplicationComponentImpl _aci;

    ApplicationComponent _ac;


    @Override
    public void setUp()
    {
        _aci = new DummyApplicationComponentImpl();
        // Stands in for the component that the application returns from a lookup by compound name;
        // tests use it to route back to _aci.
        _ac = Mockito.mock(ApplicationComponent.class);
    }

    /**
     * Before init the component only tracks the beans in memory. Removal returns true once for
     * each added bean and false for a bean that is absent or already removed.
     */
    public void testAddRemoveManagedBeansNoinit() throws Exception
    {
        DescriptiveManagedBean dmb1 = mockDescriptiveManagedBean(null, "testName1");
        DescriptiveManagedBean dmb2 = mockDescriptiveManagedBean(null, "testName2");

        assertFalse("Remove unexisting should return false.",
                    _aci.removeManagedBean(dmb1));

        _aci.addManagedBean(dmb1);
        _aci.addManagedBean(dmb2);

        assertTrue("Remove should be performed.",
                    _aci.removeManagedBean(dmb1));
        assertFalse("Remove should not be performed.",
                    _aci.removeManagedBean(dmb1));

        assertTrue("Remove should be performed.",
                    _aci.removeManagedBean(dmb2));
        assertFalse("Remove should not be performed.",
                    _aci.removeManagedBean(dmb2));
    }

    public void testAddRemoveManagedBeansInit() throws Exception
    {
        ManagedBean b1 = new ManagedBean();
        ManagedBean b2 = new ManagedBean();

        ManagedBeanRegistry registry = Mockito.mock(ManagedBeanRegistry.class);

        DescriptiveManagedBean dmb1 = mockDescriptiveManagedBean(b1,
                "testName1");
        DescriptiveManagedBean dmb2 = mockDescriptiveManagedBean(b2,
                "testName2");

        Application app = mockApp("app", registry);
        // Without these two stubs, init would find no component under the compound name and could
        // not reach _aci through its service control.
        Mockito.when(app.getApplicationComponent(_aci.getCompoundName())).thenReturn(_ac);
        Mockito.when(_ac.getServiceControl()).thenReturn(_aci);

        // Added before init, so registration of b1 is expected to happen during init rather than
        // here.
        _aci.addManagedBean(dmb1);
        
        _aci.init(app);
        _aci.removeManagedBean(dmb1);
        _aci.addManagedBean(dmb2);

        _aci.destroy();

        InOrder inOrder = Mockito.inOrder(registry);
        
        // The order must be as follows. init registers b1 and then one more bean whose implementer
        // is not checked. Removing dmb1 unregisters once. Adding dmb2 after init registers b2
        // immediately.
        inOrder.verify(registry).registerManagedBean(
                        Matchers.any(ManagedBeanName.class), Matchers.same(b1),
                        Matchers.any(Class.class));

        inOrder.verify(registry).registerManagedBean(
                          Matchers.any(ManagedBeanName.class), Matchers.anyObject(),
                          Matchers.any(Class.class));

        inOrder.verify(registry).unregisterManagedBean(
                Matchers.any(ManagedBeanName.class));
        
        inOrder.verify(registry).registerManagedBean(
                        Matchers.any(ManagedBeanName.class), Matchers.same(b2),
                        Matchers.any(Class.class));

        // destroy must then unregister twice, once for each of the two beans still registered at
        // that point.
        inOrder.verify(registry, Mockito.times(2)).unregisterManagedBean(
                Matchers.any(ManagedBeanName.class));
        
        Mockito.verify(_ac).getServiceControl();
    }

    /**
     * The expected path test/app/testModule joins the global base, the application name given to
     * mockApp, and the module name used by the dummy component.
     */
    public void testGetModuleBaseDir() throws Exception
    {
        Application app = mockApp("app");
        Mockito.when(app.getApplicationComponent(_aci.getCompoundName())).thenReturn(_ac);
        Mockito.when(_ac.getServiceControl()).thenReturn(_aci);
        
        File globalBase = new File("test");

        File expected = new File(new File(globalBase, "app"), "testModule");
        File result = null;

        _aci.init(app);

        result = _aci.getModuleBaseDir(globalBase);

        assertEquals("Wrong module base dir", expected, result);
        
        Mockito.verify(_ac).getServiceControl();
    }

    /**
     * Abstract so that Mockito can mock it. Equality is by identity, so removing one mocked bean
     * can never match another mock that has the same stubbed values.
     */
    public static abstract class MyDescriptiveManagedBean implements
            DescriptiveManagedBean
    {

        @Override
        public boolean equals(Object o)
        {
            return (this == o);
        }
    }

    /**
     * Each mock reports the INFO detail level, the group "testGroup" and the given name, so each
     * one yields a complete managed bean name. The implementer may be null when the bean is never
     * registered.
     */
    public DescriptiveManagedBean mockDescriptiveManagedBean(Object bean,
                                                             String name)
    {
        DescriptiveManagedBean dmb = Mockito.mock(MyDescriptiveManagedBean.class);

        Mockito.when(dmb.getImplementer()).thenReturn(bean);

        Mockito.when(dmb.getInterface()).thenReturn(ManagedBeanMBean.class);

        Mockito.when(dmb.getDetailLevel()).thenReturn(DetailLevel.INFO);

        Mockito.when(dmb.getGroup()).thenReturn("testGroup");

        Mockito.when(dmb.getName()).thenReturn(name);
        // Stubbed so that the helper's log messages show a readable value instead of the mock's
        // default text.
        Mockito.when(dmb.toString()).thenReturn("tostring: " + name);

        return dmb;

    }

    /**
     * Non-static inner class implementing the interface below, which serves as the registered
     * implementer in the init test.
     */
    public class ManagedBean implements ManagedBeanMBean
    {

        public String getProp()
        {
            return "value";
        }

    }

    public interface ManagedBeanMBean
    {
        public String getProp();
    }
}
