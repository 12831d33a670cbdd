/*
 * Runs the command line client in a JVM of its own, feeding it stdin and arguments, and checks
 * what it prints and its exit value. Tests that need a content hub start one in this JVM through
 * hub(), and tearDown stops it. The reindex test instead stands up a small Jetty server that
 * records what is posted to a Jolokia path. The cli field keeps the last run, so exitValue refers
 * to the command just issued.
 */
package com.dorvavia.cli;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The CLI run as a user runs it (a JVM of its own) against the content hub started in this JVM.
 */
public class DorvaviaCommandLineInterfaceClientTest extends TestBase
{
    /**
     * Template of an import batch with one content: the first %s is its external id, the second
     * the text of its cli/text component.
     */
    private static final String BATCH = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata>"
        + "<contentid><major>Content</major><externalid>%s</externalid></contentid></metadata>"
        + "<component group=\"cli\" name=\"text\">%s</component></content></batch>";

    /**
     * Prefix of a Solr core's MBean name; the core name is appended, both in the stub's search
     * answer and in the expected posts.
     */
    private static final String MBEAN = "com.dorvavia:application=solr-indexer,group=solrIndexes,name=";

    private HubServer hub;
    private JavaMain cli;

    /** Starts the content hub in this JVM; returns the URL of its connection.properties. */
    private String hub() throws Exception
    {
        hub = new HubServer(getTempDir());
        hub.start();
        return hub.getConnectionPropertiesUrl().toString();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // Tests that never call hub() leave the field null, so there is nothing to stop.
        if (hub != null) {
            hub.stop();
        }
        super.tearDown();
    }

    public void testVersion() throws Exception
    {
        String url = hub();
        String out = cli("", "version", "-c", url);
        // No install has run yet, so the data version is still null while the code version is
        // already set.
        assertTrue(out, out.contains("Current data version is: 'null'"));
        assertTrue(out, out.contains("Current code version is: '10.0.0'"));
    }

    public void testDbInstallOnlyWhenUnsafe() throws Exception
    {
        String url = hub();
        // Without the p.unsafe system property, db-install is not offered at all and the run exits
        // with 1.
        assertTrue(cli("", "db-install", "-c", url, "-o").contains("Unknown command: 'db-install'"));
        assertEquals(1, cli.exitValue());

        assertTrue(cli("", "-Dp.unsafe", "db-install", "-c", url, "-o").contains("Install successful!"));
        assertTrue(cli("", "version", "-c", url).contains("Current data version is: '10.0.0'"));
        // A second plain install on the installed data does nothing.
        assertTrue(cli("", "-Dp.unsafe", "db-install", "-c", url, "-o")
            .contains("10.0.0 is already installed and clearDb is false, nothing to do"));
        // With -l the run asks for confirmation, and the answer n on stdin aborts it; adding -f
        // lets the same install go through with no answer given.
        assertTrue(cli("n\n", "-Dp.unsafe", "db-install", "-c", url, "-l", "-b", "-o").contains("Aborted!"));
        assertTrue(cli("", "-Dp.unsafe", "db-install", "-c", url, "-l", "-f", "-b", "-o").contains("Install successful!"));
        // -b: no initial content
        assertNull(new ContentRepositoryHttp(new DefaultHttpClient(), hub.getContentHubUrl()).getContentService()
            .translateExternalId("p.RootDepartment", null));
        // without -o the install imports the system content
        String out = cli("", "-Dp.unsafe", "db-install", "-c", url, "-l", "-f");
        assertTrue(out, out.contains("Install successful!"));
        assertNotNull(new ContentRepositoryHttp(new DefaultHttpClient(), hub.getContentHubUrl()).getContentService()
            .translateExternalId("p.GuiLanguages", null));
    }

    public void testDbUpgrade() throws Exception
    {
        String url = hub();
        cli("", "-Dp.unsafe", "db-install", "-c", url, "-o");
        assertTrue(cli("", "db-upgrade", "-c", url, "-d").contains(
            "[DRY-RUN] Performing this action will upgrade the Dorvavia installation from '10.0.0' to '10.0.0'."));
        // The first answer, x, is not accepted and brings the prompt again; then y lets the
        // upgrade through. With -f it runs with no stdin.
        String out = cli("x\ny\n", "db-upgrade", "-c", url);
        assertTrue(out, out.contains("Please answer 'y' or 'n': "));
        assertTrue(out, out.contains("Upgrade successful!"));
        assertTrue(cli("", "db-upgrade", "-c", url, "-f").contains("Upgrade successful!"));
    }

    public void testImportXmlAndJar() throws Exception
    {
        String url = hub();
        cli("", "-Dp.unsafe", "db-install", "-c", url, "-o");
        File xml = writeFile(new File(getTempDir(), "content.xml"), String.format(BATCH, "cli.test.xml", "from xml"));
        File jar = new File(getTempDir(), "content.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The manifest lists the jar's document with a checksum and names the import id that the
        // repeated import further down relies on.
        manifest.getMainAttributes().putValue("Document-0", "content.xml");
        manifest.getMainAttributes().putValue("Document-0-md5", "d41d8cd98f00b204e9800998ecf8427e");
        manifest.getMainAttributes().putValue("Document-ImportId", "cli.test.imported");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        out.putNextEntry(new JarEntry("content.xml"));
        out.write(String.format(BATCH, "cli.test.jar", "from jar").getBytes("UTF-8"));
        out.close();

        String output = cli("", "import", "-c", url, xml.getPath(), jar.getPath());
        assertEquals(output, 0, cli.exitValue());

        // read back through a client of the hub, as the importer connects
        hub.withClient(cmServer -> {
            assertEquals("from xml", cmServer.getContent(new ExternalContentId("cli.test.xml")).getComponent("cli", "text"));
            assertEquals("from jar", cmServer.getContent(new ExternalContentId("cli.test.jar")).getComponent("cli", "text"));
            return null;
        });

        // imported again without -f: the unchanged document of the jar's import history makes no new version
        ContentService hubContent = new ContentRepositoryHttp(new DefaultHttpClient(), hub.getContentHubUrl())
            .getContentService();
        ContentId fromJar = hubContent.translateExternalId("cli.test.jar", null);
        // The version count is taken before the second import, so an unchanged count afterwards
        // shows no new version was written.
        int versions = hubContent.getContentHistory(fromJar, null).getVersionInfos().length;
        output = cli("", "import", "-c", url, jar.getPath());
        assertEquals(output, 0, cli.exitValue());
        assertEquals(versions, hubContent.getContentHistory(fromJar, null).getVersionInfos().length);
    }

    public void testReindexCommands() throws Exception
    {
        final List<String> posts = new ArrayList<String>();
        Server server = new Server(0);
        ServletContextHandler indexer = new ServletContextHandler(server, "/solr-indexer");
        indexer.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
            {
                String body = new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                posts.add(body.replace("\\u003d", "="));
                // A body asking for a SEARCH gets the two core names public and internal; any
                // other operation gets a null value with status 200.
                response.getWriter().write(body.contains("SEARCH") ? "{\"value\":[\"" + MBEAN + "public\",\"" + MBEAN
                    + "internal\"],\"status\":200}" : "{\"value\":null,\"status\":200}");
            }
        }), "/jolokia");
        server.start();
        try {
            // Port 0 let Jetty pick a free port, and the actual one is read back from the first
            // connector.
            String host = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // without the Solr indexer's web application the answer is no Jolokia JSON
            for (String[] args : new String[][] { { "reindex", "-s", host + "/content-hub", "-a" },
                { "reindex-batch", "-s", host, "-c", "public", "-l", "1.100,1.101" },
                { "reindex-offline", "-s", host, "-a", "-e", "100" } }) {
                // None of these URLs has the /solr-indexer path, so nothing reaches the recording
                // servlet and the answer is not JSON.
                String out = cli("", args);
                assertTrue(out, out.contains("com.google.gson.JsonSyntaxException"));
                assertFalse(out, out.contains("started successfully"));
            }
            assertTrue(posts.isEmpty());

            String solr = host + "/solr-indexer";
            assertTrue(cli("", "reindex", "-s", solr, "-c", "public").contains("Reindex of 'public' started successfully"));
            // Posts pile up across runs, so each index counts every earlier post in this test;
            // index 1 is the post right after the core search of this first reindex.
            assertTrue(posts.get(1), posts.get(1).contains("\"mbean\":\"" + MBEAN + "public\",\"operation\":\"reindex()\""));
            // A core missing from the search answer is refused, and the run prints the cores that
            // were found.
            assertTrue(cli("", "reindex", "-s", solr, "-c", "archive").contains(
                "Core 'archive' was not found. These are the available cores:\npublic\ninternal\n"));

            String out = cli("", "reindex-batch", "-s", solr, "-a", "-l", "1.100,1.101");
            assertTrue(out, out.contains("Reindex of 'internal' started successfully"));
            // With -a the batch goes to each core; the expected index 5 is the call for internal,
            // the second core of the search answer.
            assertTrue(posts.get(5), posts.get(5).contains("\"operation\":\"reindex([Ljava.lang.String;)\",\"arguments\":[\"1.100,1.101\"]"));
            cli("", "reindex-offline", "-s", solr, "-c", "internal", "-e", "100");
            // The offline reindex passes the -e value 100 as the single string argument of
            // offlineReindexUntil.
            assertTrue(posts.get(7), posts.get(7).contains("\"operation\":\"offlineReindexUntil(java.lang.String)\",\"arguments\":[\"100\"]"));
        } finally {
            server.stop();
        }
    }

    public void testHelpOnNoOrUnknownCommand() throws Exception
    {
        // With no arguments at all, the run prints the usage of the offered commands and exits
        // with 1.
        String out = cli("");
        assertTrue(out, out.contains("No command given."));
        assertTrue(out, out.contains("usage:\tversion | import | db-upgrade | reindex | reindex-batch | reindex-offline "));
        assertEquals(1, cli.exitValue());
        out = cli("", "-Dp.unsafe", "upgrade");
        assertTrue(out, out.contains("Unknown command: 'upgrade'."));
        assertTrue(out, out.contains(" * db-install "));
        assertEquals(1, cli.exitValue());
    }

    public void testOptionRules() throws Exception
    {
        // No hub runs in this test; each case expects a complaint about the arguments themselves,
        // such as a missing option, a missing file or options that exclude each other.
        String out = cli("", "version");
        assertTrue(out, out.contains("Missing required option: c"));
        assertTrue(out, out.contains("version -c <CONNECTION PROPERTIES URL> [OPTIONS]"));
        assertEquals(1, cli.exitValue());
        assertTrue(cli("", "import", "-c", "http://localhost:1/connection.properties").contains("Missing FILE argument"));
        assertTrue(cli("", "reindex", "-s", "http://localhost:1", "-a", "-c", "public")
            .contains("--core and --all can not be combined"));
        assertTrue(cli("", "reindex-batch", "-s", "http://localhost:1", "-a")
            .contains("Either --content-ids or --file must be provided"));
        assertTrue(cli("", "reindex-offline", "-s", "http://localhost:1", "-a").contains("Missing required option: e"));
    }

    public void testImportRefusesAClientOfAnotherVersion() throws Exception
    {
        String url = hub();
        cli("", "-Dp.unsafe", "db-install", "-c", url, "-o");
        // A product version file naming 9.0.0 is written under the temp dir, which is then put on
        // the CLI's class path with -cp, so the client reports a version other than the hub's
        // 10.0.0.
        writeFile(new File(getTempDir(), "META-INF/productVersion.txt"), "9.0.0\n");
        String out = cli("", "-cp", getTempDir().getPath(), "import", "-c", url, writeFile(new File(getTempDir(), "c.xml"), "<batch/>").getPath());
        assertTrue(out, out.contains("does not match the content hub version (10.0.0)"));
        assertEquals(1, cli.exitValue());
    }

    /** Runs the CLI with stdin and args; leading "-D..." and "-cp DIR" go to the JVM. Returns its output. */
    private String cli(String stdin, String... args) throws Exception
    {
        List<String> jvmArgs = new ArrayList<String>();
        int i = 0;
        // Only leading arguments go to the JVM. For ("-Dp.unsafe", "db-install", "-c", url) the
        // loop stops at i = 1; for ("-cp", dir, "import", ...) the inner ++i takes dir too, so i
        // ends at 2.
        for (; i < args.length && args[i].startsWith("-D") || i < args.length && args[i].equals("-cp"); i++) {
            jvmArgs.add(args[i]);
            if (args[i].equals("-cp")) {
                jvmArgs.add(args[++i]);
            }
        }
        cli = new JavaMain(getTempDir(), DorvaviaCommandLineInterfaceClient.class.getName(),
            jvmArgs.toArray(new String[0]), Arrays.asList(args).subList(i, args.length).toArray(new String[0]));
        // run feeds stdin to the new process and returns what it printed; exitValue is then read
        // from the same object.
        return cli.run(stdin);
    }
}
