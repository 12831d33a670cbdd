/*
 * Exercises JMXManagedBeanRegistry by registering and then unregistering a sample bean under one
 * StandardManagedBeanName. The server is a fresh MBeanServer from MBeanServerFactory, null, or a
 * Mockito mock. Cases where registration only logs a warning are detected when the later
 * unregister fails with InstanceNotFoundException. setUp raises the registry's logger to ALL so
 * its FINE and FINER branches run, and tearDown restores the previous level.
 */
package com.dorvavia.management.jmx;

import com.dorvavia.management.DynamicManagedObject;
import com.dorvavia.management.DynamicManagedObjectWrapper;
import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.test.common.TestBase;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.mockito.Matchers;
import org.mockito.Mockito;

public class JMXManagedBeanRegistryTest
    extends TestBase
{
    Logger logger;
    Level oldLevel;
    /**
     * Name built in setUp from seven key/value pairs; every test gets a fresh instance.
     */
    StandardManagedBeanName _mon;
    MBeanServer _mBeanServer;
    
    public JMXManagedBeanRegistryTest(String name) {
        super(name);
    }

    @Override
    public void setUp() throws Exception {
        _mon = new StandardManagedBeanName();
        _mon.set("domain", "domainHere");
        _mon.set("host", "front1");
        _mon.set("application", "indexserver");
        _mon.set("package", "pack");
        _mon.set("name", "beanname");
        _mon.set("extra1", "ex1");
        _mon.set("extra2", "ex2");
        
        // A new server for each test, so no registration carries over between tests.
        _mBeanServer = MBeanServerFactory.createMBeanServer();
        
        logger = Logger.getLogger(JMXManagedBeanRegistry.class.getName());
        oldLevel = logger.getLevel();
        logger.setLevel(Level.ALL);
    }

    @Override
    public void tearDown() throws Exception {
        logger.setLevel(oldLevel);
    }
    
    public void testNoMBeanServer() throws Exception {
        Class<?> beanInterface = MyInterface.class;
        MyClass implementer = new MyClass(1, false);
        // With a null server, register logs and returns false and unregister only logs, so no
        // exception is expected.
        doTestRegisterAndUnregister(_mon, implementer, beanInterface, null);
    }

    public void testNoImplementer() throws Exception {
        Class<?> beanInterface = MyInterface.class;
        MyClass implementer = null;
        JMXManagedBeanRegistry mor = doTestRegister(_mon, implementer, beanInterface, _mBeanServer);

        try {
            // Nothing was registered or mapped, so unregister falls back to _mon's own ObjectName
            // and the server throws InstanceNotFoundException.
            doTestUnregister(_mon, mor);
            fail("Expected InstanceNotFoundException");
        } catch (InstanceNotFoundException e) {
            // normal
        }
    }

    public void testWrongImplementer() throws Exception {
        Class<?> beanInterface = MyInterface.class;
        // A plain Object fails the isInstance check against MyInterface, so again nothing is
        // registered.
        Object implementer = new Object();
        JMXManagedBeanRegistry mor = doTestRegister(_mon, implementer, beanInterface, _mBeanServer);

        try {
            doTestUnregister(_mon, mor);
            fail("Expected InstanceNotFoundException");
        } catch (InstanceNotFoundException e) {
            // normal
        }
    }

    public void testDynamicMBeanWrapper() throws Exception {
        Class<?> beanInterface = DynamicManagedObject.class;
        MyClass implementer = new MyClass(1, false);
        // DynamicManagedObject as the interface selects the DynamicMBeanWrapper path; the wrapper
        // around MyClass is what implements it.
        doTestRegisterAndUnregister(_mon, new DynamicManagedObjectWrapper(implementer), beanInterface, _mBeanServer);
    }

    public void testNonDynamicMBean() throws Exception {
        // MyClassMBean's name is MyClass's name plus "MBean", the naming rule the registry's
        // fallback checks.
        Class<?> beanInterface = MyClassMBean.class;
        MyClass implementer = new MyClass(1, false);
        doTestRegisterAndUnregister(_mon, implementer, beanInterface, _mBeanServer);
    }

    public void testStandardMBean() throws Exception {
        Class<?> beanInterface = MyInterface.class;
        // MyInterface's name does not follow that rule, so only the StandardMBean or
        // DynamicManagedObjectWrapper paths can apply.
        MyClass implementer = new MyClass(1, false);
        doTestRegisterAndUnregister(_mon, implementer, beanInterface, _mBeanServer);
    }

    public void testObjectNameRewritingMBeanServer() throws Exception {
        _mBeanServer = Mockito.mock(MBeanServer.class);
        Class<?> beanInterface = MyClassMBean.class;
        MyClass implementer = new MyClass(1, false);
        ObjectName otherName = new ObjectName("foobar:foo=bar");
        ObjectInstance oi = new ObjectInstance(otherName, beanInterface.getName());
        // The mock answers a registration under _mon's ObjectName with an ObjectInstance carrying
        // a different name; its void unregisterMBean does nothing by default.
        Mockito.when(_mBeanServer.registerMBean(Matchers.any(), Matchers.eq(new ObjectName(_mon.toString())))).
            thenReturn(oi);

        doTestRegisterAndUnregister(_mon, implementer, beanInterface, _mBeanServer);

        // Passes only if unregister used the name recorded from registerMBean rather than one
        // rebuilt from _mon.
        Mockito.verify(_mBeanServer).unregisterMBean(otherName);
    }

    protected JMXManagedBeanRegistry doTestRegister(ManagedBeanName managedBeanName, 
            Object implementer, Class<?> interfejs, MBeanServer mBeanServer)
        throws Exception
    {
        // A new registry for each call, so its map starts empty; the boolean from
        // registerManagedBean is ignored.
        JMXManagedBeanRegistry mor = new JMXManagedBeanRegistry(mBeanServer);
        
        mor.registerManagedBean(managedBeanName, implementer, interfejs);
        
        return mor;
    }

    protected void doTestUnregister(ManagedBeanName managedBeanName, JMXManagedBeanRegistry mor) 
        throws Exception
    {
        mor.unregisterManagedBean(managedBeanName);
    }

    protected void doTestRegisterAndUnregister(ManagedBeanName managedBeanName, 
            Object implementer, Class<?> beanInterface, MBeanServer mBeanServer) 
        throws Exception
    {
        JMXManagedBeanRegistry mor = doTestRegister(managedBeanName, implementer, beanInterface, mBeanServer);
        // The same registry is used so the name recorded at registration is found.
        doTestUnregister(managedBeanName, mor);
    }

    public static class MyClass 
        implements MyInterface, MyClassMBean
    {
        int foo;
        boolean bar;
        
        public MyClass(int foo, boolean bar) {
            this.foo = foo;
            this.bar = bar;
        }

        @Override
        public int getFoo() {
            return foo;
        }
        
        @Override
        public boolean isBar() {
            return bar;
        }
        
        @Override
        public void foobar() {
        }
        
        /**
         * Declared by neither interface, so the registry's proxy never exposes isFooBar or
         * getFooBar.
         */
        protected boolean isFooBar() {
            return true;
        }
        
        public void getFooBar() {
            
        }
    }

    public static interface MyClassMBean {
        public int getFoo();
    }

    public static interface MyInterface {
        public int getFoo();
        public boolean isBar();
        public void foobar();
    }
}
