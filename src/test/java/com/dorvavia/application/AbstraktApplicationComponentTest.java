/*
 * Checks that init and destroy on an AbstractApplicationComponent do their work once when a second
 * thread calls them concurrently. MyAc wraps MyImpl, whose doInit and doDestroy sleep 100 ms, so a
 * helper thread that starts 50 ms later makes its call while the first call is still inside the
 * state-change mutex. The helper loops until the state reaches INITIALIZED or DESTROYED. Init and
 * destroy return false rather than repeating work, and the main thread asserts the final state and
 * that the helper ended within one second.
 */
package com.dorvavia.application;

import java.util.Arrays;
import java.util.HashSet;

import org.mockito.Mockito;

public
        class AbstraktApplicationComponentTest extends ApplicationComponentTestApi
{
    MyAc _ac = null;

    Application _app;

    public
            AbstraktApplicationComponentTest()
    {
        // setProp is passed to setSkipSetters; it only calls ensureStateNew, so it sets no
        // property and throws once the state leaves NEW.
        HashSet<String> skipSetters = new HashSet<>(Arrays.asList("setProp"));

        setSkipSetters(skipSetters);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public
            void setUp() throws Exception
    {
        super.setUp();

        _ac = new MyAc();
        // Register the component with the test API.
        super.setApplicationComponent(_ac);
    }

    /**
     * Tests that init works correctly when it is called from multiple threads simultaneously.
     */
    public
            void testInitStartEnd() throws Exception
    {
        _app = mockApp("app");
        // Init requires the application to return this exact component for its compound name;
        // otherwise it throws IllegalArgumentException instead of initializing.
        Mockito.when(_app.getApplicationComponent(_ac.getCompoundName())).thenReturn(_ac);

        assertTrue("Expected state NEW.", _ac._impl.isNew());

        DoInit doInit = new DoInit();
        doInit.start();

        // Timeline: this call enters init's synchronized block and sleeps 100 ms in doInit. The
        // helper wakes at 50 ms, sees INIT_IN_PROGRESS, and blocks on the mutex. After release it
        // gets false, sees INITIALIZED and exits.
        _ac.init(_app);
        assertTrue("Expected state INITIALIZED.", _ac._impl.isInitialized());
        doInit.join(1000);

        assertFalse("Expected thread to be dead.", doInit.isAlive());

        doInit.interrupt();
    }

    /**
     * Tests that destroy works correctly when it is called from multiple threads simultaneously.
     */
    public
            void testDestroyStartEnd() throws Exception
    {
        Application app = mockApp("app");
        Mockito.when(app.getApplicationComponent(_ac.getCompoundName())).thenReturn(_ac);
        _ac.init(app);
        assertTrue("Expected state INITIALIZED.", _ac._impl.isInitialized());

        DoDestroy doDestroy = new DoDestroy();
        doDestroy.start();

        _ac.destroy();
        assertTrue("Expected state DESTROYED.", _ac._impl.isDestroyed());
        doDestroy.join(1000);

        assertFalse("Expected thread to be dead.", doDestroy.isAlive());

        doDestroy.interrupt();
    }

    public static
            class MyAc extends AbstractApplicationComponent implements ApplicationComponent
    {
        /**
         * Public so the tests can read the impl's state; the same object goes to useImpl, so
         * getServiceControl returns it.
         */
        public final MyImpl _impl = new MyImpl();

        public static final String DEFAULT_MODULE_NAME = "testModule";

        public static final String DEFAULT_COMPONENT_NAME = "testComponent";

        public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_"
                + DEFAULT_COMPONENT_NAME;

        public MyAc()
        {
            // useImpl must run exactly once with a non-null impl; a second call throws.
            useImpl(_impl);
        }

        public class MyImpl extends DummyApplicationComponentImpl
        {
            @Override
            public void doInit()
            {
                try {
                    // allow interleaving threads
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    // ignore
                }
            }

            @Override
            public void doDestroy()
            {
                try {
                    // allow interleaving threads
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    // ignore
                }
            }

            @SuppressWarnings("unused")
            public void setProp() throws IllegalApplicationStateException
            {
                ensureStateNew("setProp");
            }

            @SuppressWarnings("unused")
            public void operation() throws ApplicationNotRunningException
            {
                ensureStateRunning();
            }
        }

        public void readConnectionProperties(ConnectionProperties connectionProperties)
                throws IllegalStateException, ConnectionPropertiesConfigurationException
        {
            // empty
        }

    }

    public class DoInit extends Thread
    {
        @Override
        public void run()
        {
            try {
                Thread.sleep(50);

                // would normally be done by an application or such.
                while (!_ac._impl.isInitialized()) {
                    _ac.init(_app);
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public class DoDestroy extends Thread
    {
        @Override
        public void run()
        {
            try {
                Thread.sleep(50);

                // would normally be done by an application or such.
                while (!_ac._impl.isDestroyed()) {
                    // Returns false while the first destroy holds the mutex's outcome or after it
                    // finished; the loop ends once the state is DESTROYED.
                    _ac.destroy();
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
