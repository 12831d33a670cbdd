package com.dorvavia.cli;

import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The CLI run as a user runs it (a JVM of its own) against the content hub started in this JVM.
 */
public class DorvaviaCommandLineInterfaceClientTest extends TestBase
{
    private static final String BATCH = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata>"
        + "<contentid><major>1</major><externalid>%s</externalid></contentid></metadata>"
        + "<component group=\"cli\" name=\"text\">%s</component></content></batch>";

    private HubServer hub;
    private String url;
    private JavaMain cli;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(getTempDir());
        hub.start();
        url = hub.getConnectionPropertiesUrl().toString();
    }

    @Override
    protected void tearDown() throws Exception
    {
        hub.stop();
        super.tearDown();
    }

    public void testVersion() throws Exception
    {
        String out = cli("", "version", "-c", url);
        assertTrue(out, out.contains("Current data version is: 'null'"));
        assertTrue(out, out.contains("Current code version is: '10.0.0'"));
    }

    public void testDbInstallOnlyWhenUnsafe() throws Exception
    {
        assertTrue(cli("", "db-install", "-c", url, "-o").contains("Unknown command: 'db-install'"));
        assertEquals(1, cli.exitValue());

        assertTrue(cli("", "-Dp.unsafe", "db-install", "-c", url, "-o").contains("Install successful!"));
        assertTrue(cli("", "version", "-c", url).contains("Current data version is: '10.0.0'"));
        assertTrue(cli("", "-Dp.unsafe", "db-install", "-c", url, "-o")
            .contains("10.0.0 is already installed and clearDb is false, nothing to do"));
        assertTrue(cli("n\n", "-Dp.unsafe", "db-install", "-c", url, "-l", "-b", "-o").contains("Aborted!"));
        assertTrue(cli("", "-Dp.unsafe", "db-install", "-c", url, "-l", "-f", "-b", "-o").contains("Install successful!"));
        // without -o the install imports the system content, which the hub doesn't have
        String out = cli("", "-Dp.unsafe", "db-install", "-c", url, "-l", "-f");
        assertTrue(out, out.contains("Error during install!"));
        assertEquals(1, cli.exitValue());
    }

    public void testDbUpgrade() throws Exception
    {
        cli("", "-Dp.unsafe", "db-install", "-c", url, "-o");
        assertTrue(cli("", "db-upgrade", "-c", url, "-d").contains(
            "[DRY-RUN] Performing this action will upgrade the Dorvavia installation from '10.0.0' to '10.0.0'."));
        String out = cli("x\ny\n", "db-upgrade", "-c", url);
        assertTrue(out, out.contains("Please answer 'y' or 'n': "));
        assertTrue(out, out.contains("Upgrade successful!"));
        assertTrue(cli("", "db-upgrade", "-c", url, "-f").contains("Upgrade successful!"));
    }

    public void testImportXmlAndJar() throws Exception
    {
        cli("", "-Dp.unsafe", "db-install", "-c", url, "-o");
        File xml = write("content.xml", String.format(BATCH, "cli.test.xml", "from xml"));
        File jar = new File(getTempDir(), "content.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Document-0", "content.xml");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        out.putNextEntry(new JarEntry("content.xml"));
        out.write(String.format(BATCH, "cli.test.jar", "from jar").getBytes("UTF-8"));
        out.close();

        String output = cli("", "import", "-c", url, xml.getPath(), jar.getPath());
        assertEquals(output, 0, cli.exitValue());
        // TODO read back
    }

    public void testReindexCommandsNeedTheSolrIndexer() throws Exception
    {
        String solr = "http://localhost:" + hub.getPort() + "/solr-indexer";
        for (String[] args : new String[][] { { "reindex", "-s", solr, "-a" },
            { "reindex-batch", "-s", solr, "-c", "public", "-l", "1.100,1.101" },
            { "reindex-offline", "-s", solr, "-a", "-e", "100" } }) {
            String out = cli("", args);
            assertTrue(out, out.contains(solr + "/jolokia"));
        }
    }

    public void testHelpOnNoOrUnknownCommand() throws Exception
    {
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
        String out = cli("", "version");
        assertTrue(out, out.contains("Missing required option: c"));
        assertTrue(out, out.contains("version -c <CONNECTION PROPERTIES URL> [OPTIONS]"));
        assertEquals(1, cli.exitValue());
        assertTrue(cli("", "import", "-c", url).contains("Missing FILE argument"));
        assertTrue(cli("", "reindex", "-s", "http://localhost:1", "-a", "-c", "public")
            .contains("--core and --all can not be combined"));
        assertTrue(cli("", "reindex-batch", "-s", "http://localhost:1", "-a")
            .contains("Either --content-ids or --file must be provided"));
        assertTrue(cli("", "reindex-offline", "-s", "http://localhost:1", "-a").contains("Missing required option: e"));
    }

    public void testImportRefusesAClientOfAnotherVersion() throws Exception
    {
        cli("", "-Dp.unsafe", "db-install", "-c", url, "-o");
        write("META-INF/productVersion.txt", "9.0.0\n");
        String out = cli("", "-cp", getTempDir().getPath(), "import", "-c", url, write("c.xml", "<batch/>").getPath());
        assertTrue(out, out.contains("does not match the content hub version (10.0.0)"));
        assertEquals(1, cli.exitValue());
    }

    private File write(String name, String text) throws Exception
    {
        File file = new File(getTempDir(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** Runs the CLI with stdin and args; leading "-D..." and "-cp DIR" go to the JVM. Returns its output. */
    private String cli(String stdin, String... args) throws Exception
    {
        List<String> jvmArgs = new ArrayList<String>();
        int i = 0;
        for (; i < args.length && args[i].startsWith("-D") || i < args.length && args[i].equals("-cp"); i++) {
            jvmArgs.add(args[i]);
            if (args[i].equals("-cp")) {
                jvmArgs.add(args[++i]);
            }
        }
        cli = new JavaMain(getTempDir(), DorvaviaCommandLineInterfaceClient.class.getName(),
            jvmArgs.toArray(new String[0]), Arrays.asList(args).subList(i, args.length).toArray(new String[0]));
        return cli.run(stdin);
    }
}
