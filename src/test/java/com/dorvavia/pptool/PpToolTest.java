/*
 * Drives the pptool command line against a hub started for each test, in two ways. pptool() runs
 * PpTool's main in a separate JVM with the sysadmin login and the hub's connection properties put
 * first, and requires exit code 0. run() calls runWithInput in this JVM with empty input and
 * expects a PpToolSystemExitException; it returns everything printed plus the exception message.
 * Content is created through the XML importer on a logged-in policy server, and NameTool is the
 * class that run-java loads and runs.
 */
package com.dorvavia.pptool;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;

/**
 * pptool deletes content and runs a java tool against the content hub, run as a user runs it; then
 * its error paths.
 */
public class PpToolTest extends TestBase
{
    /**
     * Hub, application and policy server are set up together in setUp; tearDown destroys the
     * application before it stops the hub.
     */
    private HubServer hub;
    private StandardApplication application;
    private PolicyCMServer cmServer;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(getTempDir());
        hub.start();
        application = new StandardApplication("pptool-test");
        // This logged-in server is used only by create() to import content and resolve its content
        // id.
        cmServer = HubServer.login(hub.connect(application));
    }

    @Override
    protected void tearDown() throws Exception
    {
        application.destroy();
        hub.stop();
        super.tearDown();
    }

    public void testDeleteAndRunJava() throws Exception
    {
        // Two contents named 'first' and 'second'; a and b are their content id strings on the
        // hub.
        String a = create("a", "first"), b = create("b", "second");

        // run-java builds NameTool with a CmClient and passes it the remaining arguments, so it
        // prints b's name with '!' appended.
        String out = pptool("run-java", NameTool.class.getName(), b, "!");
        assertTrue(out, out.contains("second!"));

        // The existing content gets a D line and the missing 1.999999 gets an X line; deleting a
        // again then gives a its own X line.
        out = pptool("-v", "delete", a, "1.999999");
        assertTrue(out, out.contains("D " + a + "\nX 1.999999\n"));
        assertTrue(pptool("-v", "delete", a).contains("X " + a + "\n"));
    }

    public void testErrors() throws Exception
    {
        // Without -p, option parsing fails with this error.
        assertTrue(run("-u", "sysadmin", "frobnicate").contains("Error: Missing required option: p"));
        // With valid login options, an unknown command gives an error and the usage text.
        String err = run("-u", "sysadmin", "-p", "sysadmin", "--connectionProperties", url(), "frobnicate");
        assertTrue(err, err.contains("Error: Command 'frobnicate' is not recognized."));
        assertTrue(err, err.contains("usage: pptool <command> [options]"));
        assertTrue(run("-u", "sysadmin", "-p", "sysadmin", "--connectionProperties", url(), "delete")
            .contains("Error: No content ids provided"));
        // Wrong password: the login fails, and the message names the user.
        assertTrue(run("-u", "sysadmin", "-p", "wrong", "--connectionProperties", url(), "delete", "1.1")
            .contains("Failed to login user: 'sysadmin'"));
        // A connection properties value that isn't a URL is reported with the value it was given.
        assertTrue(run("-u", "sysadmin", "-p", "sysadmin", "--connectionProperties", "nourl", "delete", "1.1")
            .contains("Invalid connection properties URL: nourl"));
    }

    public void testRunJavaErrors() throws Exception
    {
        // String has no constructor that takes a CmClient, so run-java refuses it.
        assertTrue(runJava(String.class.getName()).contains("Class must have constructor accepting CmClient as argument"));
        // NameTool loads but throws while running: getContent for 1.999999 comes first, and
        // args[1] is missing anyway.
        assertTrue(runJava(NameTool.class.getName(), "1.999999").contains("RunJava failed: "));
        // An unknown class name also fails, with the name in the message.
        assertTrue(runJava("no.such.Tool").contains("RunJava failed: " + "no.such.Tool"));
    }

    /** A tool for run-java: prints the name of the content given, with the second argument appended. */
    public static class NameTool
    {
        private final CmClient cmClient;

        public NameTool(CmClient cmClient)
        {
            this.cmClient = cmClient;
        }

        public void run(String[] args) throws Exception
        {
            // args[0] is a content id string and args[1] the suffix; with fewer than two arguments
            // this throws.
            System.out.println(cmClient.getPolicyCMServer().getContent(
                com.dorvavia.cm.ContentIdFactory.createContentId(args[0])).getName() + args[1]);
        }
    }

    private String create(String externalId, String name) throws Exception
    {
        // Imports a one-content batch, keyed by external id, whose name component is the given
        // name.
        new DispatchingDocumentImporter(cmServer).importXML(
            "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata><contentid><major>1</major>"
            + "<externalid>" + externalId + "</externalid></contentid></metadata>"
            + "<component group=\"dorvavia.Content\" name=\"name\">" + name + "</component></content></batch>");
        // Resolved through the external id to the content id the hub assigned, then turned into
        // string form for the command line.
        ContentId id = cmServer.getPolicy(new ExternalContentId(externalId)).getContentId().getContentId();
        return id.getContentIdString();
    }

    private String url() throws Exception
    {
        return hub.getConnectionPropertiesUrl().toString();
    }

    /** pptool main in a JVM of its own, logged in as sysadmin. */
    private String pptool(String... args) throws Exception
    {
        // The six login options come first, then the caller's arguments: ("delete", a) becomes -u
        // sysadmin -p sysadmin --connectionProperties <url> delete a.
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] {"-u", "sysadmin", "-p", "sysadmin", "--connectionProperties", url()}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        // Runs in its own process, so its exit code can be read with exitValue after run.
        JavaMain main = new JavaMain(getTempDir(), PpTool.class.getName(), new String[0], all);
        // Runs with empty standard input and returns what the process printed.
        String out = main.run("");
        // Any nonzero exit fails the test, with the output as the message.
        assertEquals(out, 0, main.exitValue());
        return out;
    }

    /** runWithInput in this JVM; returns what it wrote, expecting it to end with an exit. */
    private String run(String... args) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so everything printed is already in out when the exit exception is caught.
        PrintStream print = new PrintStream(out, true);
        try {
            // Standard and error output both go to the one stream, so error messages end up in the
            // returned text.
            PpTool.runWithInput(args, new ByteArrayInputStream(new byte[0]), print, print);
            // Reaching this line means no exit happened; the output so far becomes the failure
            // message.
            fail(out.toString());
        } catch (PpToolSystemExitException e) {
            // The exit's message is added to the output, so callers can match text from it as well
            // as from what was printed.
            print.println(e.getMessage());
        }
        return out.toString();
    }

    private String runJava(String... args) throws Exception
    {
        // The login options plus run-java make seven fixed arguments, followed by the tool's class
        // and its arguments.
        String[] all = new String[args.length + 7];
        System.arraycopy(new String[] {"-u", "sysadmin", "-p", "sysadmin", "--connectionProperties", url(), "run-java"},
            0, all, 0, 7);
        System.arraycopy(args, 0, all, 7, args.length);
        return run(all);
    }
}
