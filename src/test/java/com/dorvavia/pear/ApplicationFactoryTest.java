/*
 * Boots the shipped PEAR configuration in a separate JVM through ApplicationFactory's main and
 * drives it with DorvaviaMBeanClient runs until a shutdown call ends it. The pear.log file is
 * checked for the start and stop lines. setUp copies the boot config into the temp dir and points
 * application-client.xml at that copy; tearDown kills a JVM that a test left running. Other tests
 * call ApplicationFactory in this JVM with small property-file applications built from the nested
 * Part, Failing and Unready components, whose static counters record starts and stops. The mx4j
 * test starts, stops and restarts the GUI over a fresh MBean server.
 */
package com.dorvavia.pear;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.pear.impl.DorvaviaMBeanClient;
import com.dorvavia.pear.impl.DorvaviaMBeanServerPlain;
import com.dorvavia.pear.management.impl.Mx4jManagementGui;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * The shipped boot config (pear/, META-INF/application-client.xml) run by ApplicationFactory main and managed
 * by DorvaviaMBeanClient, each in its own JVM; the RMI port of the config moved to a free one.
 */
public class ApplicationFactoryTest extends TestBase
{
    /**
     * These are the boot modules whose .properties files are copied from the pear/ resources. pear
     * is the one whose file is passed to ApplicationFactory.
     */
    private static final String[] MODULES = { "pear", "MBeanServer", "RMIRegistry", "ManagementRegistry",
        "ManagementGui" };

    private File bootDir;
    private JavaMain pear;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        bootDir = new File(getTempDir(), "pear");
        copyBootConfig(bootDir);
        // The client descriptor names the config by the relative path pear/pear.properties. It is
        // rewritten to the copy's absolute path, so the descriptor refers to the copy that has the
        // free port.
        writeFile(new File(getTempDir(), "META-INF/application-client.xml"),
            readResource("META-INF/application-client.xml").replace("pear/pear.properties", new File(bootDir, "pear.properties").getPath()));
        // The started JVM is given logging.properties by a relative name, and its log is read back
        // as pear.log from the temp dir (see log()).
        writeFile(new File(getTempDir(), "logging.properties"), readResource("pear/logging.properties"));
    }

    /** Copies the shipped boot config to dir, with a free RMI port. */
    static void copyBootConfig(File dir) throws Exception
    {
        // One free port is taken for all modules, so every file that holds the shipped port value
        // gets the same replacement. String.replace changes every occurrence in each file.
        String port = String.valueOf(freePort());
        for (String module : MODULES) {
            writeFile(new File(dir, module + ".properties"), readResource("pear/" + module + ".properties").replace("8049", port));
        }
    }

    @Override
    protected void tearDown() throws Exception
    {
        // A test that left the booted JVM running (pear not reset to null) has it destroyed and
        // waited for here, so it does not outlive the test.
        if (pear != null) {
            pear.getProcess().destroy();
            pear.getProcess().waitFor();
        }
        super.tearDown();
    }

    public void testBootAndRunMBeanOperations() throws Exception
    {
        // The JVM gets the logging config and a security policy read from the class path, and the
        // copied pear.properties as its one argument.
        pear = new JavaMain(getTempDir(), ApplicationFactory.class.getName(), new String[] {
            "-Djava.util.logging.config.file=logging.properties",
            "-Djava.security.policy=" + getClass().getClassLoader().getResource("pear/pear.policy") },
            new File(bootDir, "pear.properties").getPath()).start();
        // The boot runs in the other JVM, so the test polls the log before it talks to the MBeans.
        waitForLog("Pear started");
        assertTrue(log().contains("Registered com.dorvavia:host="));

        // Each call starts a fresh client JVM. A named method with arguments in parentheses
        // reports "Done" or "Got result". No arguments lists the methods, and a wrong argument
        // count is refused.
        assertTrue(mbeanClient("setLogLevel(com.dorvavia.test, FINE)").contains("Done"));
        assertTrue(mbeanClient("getLogLevel(com.dorvavia.test)").contains("Got result: FINE"));
        assertTrue(mbeanClient().contains("Method:shutdown"));
        assertTrue(mbeanClient("getLogLevel()").contains("Can not call method getLogLevel with given arguments"));

        // shutdown() must end the booted JVM with exit code 0. pear is then set to null so
        // tearDown does not destroy a finished process.
        assertTrue(mbeanClient("shutdown()").contains("Done"));
        assertEquals(0, pear.getProcess().waitFor());
        pear = null;
        assertTrue(log().contains("Pear stopped"));
    }

    /** The mx4j management GUI, which a boot config can name instead, starts again after a stop. */
    public void testMx4jManagementGuiStartsAgainAfterStop() throws Exception
    {
        // The GUI is built from the "config" sub-config of the copied ManagementGui.properties.
        Properties config = new Properties();
        config.load(new FileInputStream(new File(bootDir, "ManagementGui.properties")));
        Mx4jManagementGui gui = new Mx4jManagementGui(new ConfigReadMap(config).getSubConfig("config"));
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        gui.setMBeanServer(server);
        gui.start();
        gui.stop();
        // The start after a stop must register the HttpAdaptor again on the same server, which the
        // assertion checks.
        gui.start();
        assertTrue(server.isRegistered(new ObjectName("Server:name=HttpAdaptor")));
        gui.stop();
    }

    public void testCreatesTheApplicationAgainAfterStop() throws Exception
    {
        // This is a two-file application: app.properties names Application and refers to the part
        // through the ref.dorvavia.config.part key, so creating it builds and starts a Part.
        writeFile(new File(getTempDir(), "app/part.properties"), "dorvavia.config.localName=" + Part.class.getName() + "\n");
        String[] context = { writeFile(new File(getTempDir(), "app/app.properties"), "dorvavia.config.localName="
            + Application.class.getName() + "\nconfig.name=app\nref.dorvavia.config.part=part\n").getPath() };
        // The counters are static and shared by every test in this JVM, so each test zeroes them
        // before use.
        Part.started = Part.stopped = 0;
        ApplicationFactory.createApplication(context);
        ApplicationFactory.stop();

        // The second createApplication after stop must start the part again, giving two starts and
        // two stops in all.
        ApplicationFactory.createApplication(context);
        ApplicationFactory.stop();
        assertEquals(2, Part.started);
        assertEquals(2, Part.stopped);
    }

    public void testStopsTheStartedComponentsWhenALaterOneFailsToStart() throws Exception
    {
        // Failing refers to the part, so the part is built and started before Failing's start
        // throws.
        writeFile(new File(getTempDir(), "app/part.properties"), "dorvavia.config.localName=" + Part.class.getName() + "\n");
        writeFile(new File(getTempDir(), "app/failing.properties"), "dorvavia.config.localName="
            + Failing.class.getName() + "\nref.dorvavia.config.part=part\n");
        File app = writeFile(new File(getTempDir(), "app/app.properties"), "dorvavia.config.localName="
            + Application.class.getName() + "\nconfig.name=app\nref.dorvavia.config.failing=failing\n");
        Part.started = Part.stopped = 0;
        try {
            // The start failure arrives as a ConfigReadException whose message carries the cause's
            // text. The counters then show that the one started part was stopped once.
            ApplicationFactory.createApplication(new String[] { app.getPath() });
            fail();
        } catch (ConfigReadException e) {
            assertTrue(String.valueOf(e.getCause()), e.getMessage().contains("failing to start"));
        }
        assertEquals(1, Part.started);
        assertEquals(1, Part.stopped);
    }

    public void testCreatesTheApplicationAgainAfterStartFailedBeforeAnyComponent() throws Exception
    {
        writeFile(new File(getTempDir(), "app/part.properties"), "dorvavia.config.localName=" + Part.class.getName() + "\n");
        String[] context = { writeFile(new File(getTempDir(), "app/app.properties"), "dorvavia.config.localName="
            + Unready.class.getName() + "\nconfig.name=app\nref.dorvavia.config.part=part\n").getPath() };
        Part.started = Part.stopped = 0;
        // Unready's lookup fails once, before any component starts. The second create must then
        // succeed and start the part exactly once, the failed attempt having started nothing.
        Unready.failures = 1;
        try {
            ApplicationFactory.createApplication(context);
            fail();
        } catch (ConfigReadException e) {
        }
        ApplicationFactory.createApplication(context);
        ApplicationFactory.stop();
        assertEquals(1, Part.started);
    }

    /** A component that counts its starts and stops. */
    public static class Part implements Startable
    {
        /**
         * These are static so the test can read counts for instances that the factory builds; each
         * test resets them.
         */
        static int started, stopped;

        public Part(ConfigRead config)
        {
        }

        public void start()
        {
            started++;
        }

        public void stop()
        {
            stopped++;
        }
    }

    /** A component, started after the part it refers to, that fails to start. */
    public static class Failing implements Startable
    {
        public Failing(ConfigRead config, Part part)
        {
        }

        public void start() throws Exception
        {
            throw new Exception("failing to start");
        }
    }

    /** An application whose MBean server lookup, the first step of start(), fails while failures are left. */
    public static class Unready extends Application
    {
        /**
         * Number of lookups still to fail. Each lookup decrements it, even past zero, and only a
         * positive value before the decrement throws.
         */
        static int failures;

        public Unready(ConfigRead config, Object[] modules, String[] names)
        {
            super(config, modules, names);
        }

        public DorvaviaMBeanServerPlain lookupMBeanServer()
        {
            // The check uses post-decrement. With failures = 1, the first call tests 1 > 0 and
            // throws, leaving 0; the second tests 0 > 0 and goes on to the real lookup.
            if (failures-- > 0) {
                throw new IllegalStateException("not ready");
            }
            return super.lookupMBeanServer();
        }
    }

    /**
     * Runs DorvaviaMBeanClient in a new JVM with the temp dir, which holds the rewritten
     * META-INF/application-client.xml, on its class path, and returns its output. With no args it
     * lists the MBean's methods.
     */
    private String mbeanClient(String... args) throws Exception
    {
        return new JavaMain(getTempDir(), DorvaviaMBeanClient.class.getName(),
            new String[] { "-cp", getTempDir().getPath() }, args).run("");
    }

    private void waitForLog(String text) throws Exception
    {
        // Polls every 100 ms for up to 300 tries, about 30 seconds. The assertion after the loop
        // fails with the whole log as its message if the text never appeared.
        for (int i = 0; i < 300 && !log().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(log(), log().contains(text));
    }

    private String log() throws Exception
    {
        // The result stays empty until the booted JVM creates pear.log, so polling before then
        // just keeps waiting.
        File log = new File(getTempDir(), "pear.log");
        return log.exists() ? readFully(new java.io.FileInputStream(log)) : "";
    }
}
