/*
 * Test cases for Application that run against an instance passed to setUp, using mocked components
 * from the MockBase parent. They check that components can be added and set, and that names must
 * be unique across different objects. They also check that connection properties reach every
 * component on read and on init, and which setters the lifecycle state forbids. Because most tests
 * add components, setUp must supply an application that is not yet initialized.
 */
package com.dorvavia.application;

import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.ManagedBeanRegistry;

import java.util.Properties;

import org.mockito.Mockito;

public class ApplicationTestApi extends MockBase {
    private Application _app;
    /**
     * Shared by every test; it is null if building it in the static block threw.
     */
    private static ConnectionProperties _emptyConenctionProperties;

    static {
        try {
            Properties props = new Properties();
            // Only a version entry is set, so the properties carry no connection data.
            props.setProperty("connectionPropertiesVersion", "1");
            _emptyConenctionProperties =
                    new ConnectionProperties(props);
        } catch (Exception e) {
            _emptyConenctionProperties = null;
        }
    }

    /**
     * Must be called before each test, since every test uses this application.
     */
    public void setUp(Application app) {
        this._app = app;
    }

    public void testSimpleAddGet() throws Exception {
        ApplicationComponent ac = mockAc("ac", null);
        _app.addApplicationComponent(ac);
        // Checks identity, not equality: the application hands back the exact object added.
        assertTrue("Should be the same object ref.", ac == _app
                .getApplicationComponent("ac"));
    }

    public void testSimpleSetGet() throws Exception {
        ApplicationComponent ac1 = mockAc("ac1", null);
        ApplicationComponent ac2 = mockAc("ac2", null);
        _app.setApplicationComponents(new ApplicationComponent[] {ac1, ac2});
        assertTrue("Should be the same object ref.", ac1 == _app
                .getApplicationComponent("ac1"));
        assertTrue("Should be the same object ref.", ac2 == _app
                .getApplicationComponent("ac2"));
    }

    public void testGetSetReigstry() throws Exception {
        ManagedBeanRegistry mbr = new ManagedBeanRegistry() {
            public boolean registerManagedBean(ManagedBeanName managedBeanName,
                    Object managedBean, Class managedBeanInterface) {
                return false;
            }

            public void unregisterManagedBean(ManagedBeanName managedBeanName) {
            }
        };

        _app.setManagedBeanRegistry(mbr);
        assertTrue("Get should return what was set.", mbr == _app
                .getManagedBeanRegistry());
    }

    /**
     * Two distinct components with the same name make the second add throw
     * IllegalArgumentException.
     */
    public void testDuplicateNameIllegalAdd() throws Exception {
        ApplicationComponent ac = mockAc("ac", null);
        ApplicationComponent acNameClone = mockAc("ac", null);

        _app.addApplicationComponent(ac);

        try {
            _app.addApplicationComponent(acNameClone);
            fail("Previous line should cast exception.");
        } catch (IllegalArgumentException e) {
            //ok
        }
    }

    /**
     * Once a component has been added individually, replacing the whole set is refused with an
     * illegal state error.
     */
    public void testIllegalAddSet() throws Exception {
        ApplicationComponent ac = mockAc("ac", null);

        _app.addApplicationComponent(ac);

        try {
            _app.setApplicationComponents(new ApplicationComponent[] {ac});
            fail("Previous line should cast exception.");
        } catch (IllegalApplicationStateException isse) {
            //ok
        }
    }

    /**
     * Unlike testDuplicateNameIllegalAdd, adding the very same object twice is accepted.
     */
    public void testLegalAddAdd() throws Exception {
        ApplicationComponent ac = mockAc("ac", null);
        _app.addApplicationComponent(ac);
        _app.addApplicationComponent(ac);
    }

    /**
     * Both components share one mocked control; the test checks that the application forwards the
     * same properties object to each.
     */
    public void testReadConnectionProperties() throws Exception {
        ApplicationComponentControl acc = mockApplicationComponentControl();

        ApplicationComponent ac1 = mockAc("ac1", acc);
        ApplicationComponent ac2 = mockAc("ac2", acc);

        _app.addApplicationComponent(ac1);
        _app.addApplicationComponent(ac2);

        _app.readConnectionProperties(_emptyConenctionProperties);

        Mockito.verify(ac1).readConnectionProperties(_emptyConenctionProperties);
        Mockito.verify(ac2).readConnectionProperties(_emptyConenctionProperties);
    }

    public void testSetConnectionProperties() throws Exception {
        /* Ensure the connection properties set on the application get
         * propagated down to the sub components on init.
         */
        ApplicationComponentControl acc = mockApplicationComponentControl();

        ApplicationComponent ac1 = mockAc("ac1", acc);
        ApplicationComponent ac2 = mockAc("ac2", acc);

        _app.addApplicationComponent(ac1);
        _app.addApplicationComponent(ac2);

        // Properties are only stored here; the checks below show they are forwarded during init,
        // and that init passes the application itself to each component.
        _app.setConnectionProperties(_emptyConenctionProperties);

        _app.init();

        Mockito.verify(ac1).readConnectionProperties(_emptyConenctionProperties);
        Mockito.verify(ac2).readConnectionProperties(_emptyConenctionProperties);

        Mockito.verify(ac1).init(_app);
        Mockito.verify(ac2).init(_app);
    }

    public void testStates() throws Exception {
        // Destroy is accepted before any init, and a second init is accepted too.
        _app.destroy();
        _app.init();
        _app.init(); //multiple init ok

        try {
            // After init these setters are refused even with null arguments, so the state check
            // runs before any argument check.
            _app.setManagedBeanRegistry(null);
            fail("Previous line should cast exception.");
        } catch (IllegalApplicationStateException isse) {
            //Ok
        }

        try {
            _app.addApplicationComponent(null);
            fail("Previous line should cast exception.");
        } catch (IllegalApplicationStateException isse) {
            //Ok
        }

        try {
            _app.setApplicationComponents(null);
            fail("Previous line should cast exception.");
        } catch (IllegalApplicationStateException isse) {
            //Ok
        }

        // After destroy, init works again, and the same setters are still refused.
        _app.destroy();
        _app.destroy(); //multiple calls ok
        _app.init();

        try {
            _app.setManagedBeanRegistry(null);
            fail("Previous line should cast exception.");
        } catch (IllegalApplicationStateException isse) {
            //Ok
        }

        try {
            _app.addApplicationComponent(null);
            fail("Previous line should cast exception.");
        } catch (IllegalApplicationStateException isse) {
            //Ok
        }

        try {
            _app.setApplicationComponents(null);
            fail("Previous line should cast exception.");
        } catch (IllegalApplicationStateException isse) {
            //Ok
        }
    }

    /**
     * Checks that each component is initialised with the application and destroyed when the
     * application is destroyed.
     */
    public void testInitDestroy() throws Exception {
        ApplicationComponentControl acc = mockApplicationComponentControl();

        ApplicationComponent ac1 = mockAc("ac1", acc);
        ApplicationComponent ac2 = mockAc("ac2", acc);

        _app.addApplicationComponent(ac1);
        _app.addApplicationComponent(ac2);

        _app.init();
        _app.destroy();

        Mockito.verify(ac1).init(_app);
        Mockito.verify(ac2).init(_app);

        Mockito.verify(ac1).destroy();
        Mockito.verify(ac2).destroy();
    }

}
