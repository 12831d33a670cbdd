package com.dorvavia.cm.xml.server;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.cm.xml.io.ExportAsTemplate;
import com.dorvavia.cm.xml.io.ExportForUpdate;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;

/**
 * CM-5 and the CM-3 mains, started as a user starts them with the shipped PEAR configs (copied, naming this
 * test's hub and a free RMI port): XMLServer (ApplicationFactory main) imports a file put in its watched
 * directory; ExportForUpdate and ExportAsTemplate main export it.
 */
public class XMLServerHubTest extends TestBase
{
    private static final String[] CONFIGS = { "XMLServer", "XMLImportChannel", "HubClient", "HubCmClient",
        "HubConnectionProperties", "MBeanServer", "RMIRegistry" };
    // the batch names the user it imports as
    private static final String ARTICLE = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\" username=\"sysadmin\""
        + " password=\"sysadmin\"><content><metadata>"
        + "<contentid><major>Article</major><externalid>xs.article</externalid></contentid><input-template>"
        + "<externalid>p.DefaultInputTemplate</externalid></input-template></metadata>"
        + "<component group=\"test\" name=\"text\">from the xml server</component></content></batch>";

    private HubServer hub;
    private File pear;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(getTempDir());
        hub.start();
        ServerSocket socket = new ServerSocket(0);
        String port = String.valueOf(socket.getLocalPort());
        socket.close();
        pear = new File(getTempDir(), "pear");
        for (String config : CONFIGS) {
            writeFile(new File(pear, config + ".properties"), readResource("pear/" + config + ".properties").replace("8049", port)
                .replace("http://localhost:8040/connection.properties", hub.getConnectionPropertiesUrl().toString()));
        }
    }

    @Override
    protected void tearDown() throws Exception
    {
        hub.stop();
        super.tearDown();
    }

    public void testFilePutInTheWatchedDirectoryIsImported() throws Exception
    {
        File in = new File(getTempDir(), "xmlserver-in");
        in.mkdirs();
        writeFile(new File(getTempDir(), "logging.properties"), readResource("pear/logging.properties"));
        JavaMain server = new JavaMain(getTempDir(), ApplicationFactory.class.getName(), new String[] {
            "-Djava.util.logging.config.file=logging.properties",
            "-Djava.security.policy=" + getClass().getClassLoader().getResource("pear/pear.policy") },
            new File(pear, "XMLServer.properties").getPath()).start();
        try {
            File file = writeFile(new File(in, "article.xml"), ARTICLE);
            for (int i = 0; i < 600 && file.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse(readFully(new FileInputStream(new File(getTempDir(), "pear.log"))),
                file.exists() || new File(in, "article.xml.err").exists());
        } finally {
            server.getProcess().destroy();
            server.getProcess().waitFor();
        }
        StandardApplication application = new StandardApplication("xmlserver-test");
        PolicyCMServer cmServer = login(application);
        try {
            assertEquals("from the xml server",
                cmServer.getContent(new ExternalContentId("xs.article")).getComponent("test", "text"));
        } finally {
            application.destroy();
        }
    }

    public void testExportMainsExportWhatWasImported() throws Exception
    {
        StandardApplication application = new StandardApplication("xmlserver-test");
        try {
            new DispatchingDocumentImporter(login(application)).importXML(ARTICLE);
        } finally {
            application.destroy();
        }
        String config = new File(pear, "HubClient.properties").getPath();
        String out = new JavaMain(getTempDir(), ExportForUpdate.class.getName(), new String[0], config, "sysadmin",
            "sysadmin", "externalid:xs.article", "update.xml").run("");
        assertTrue(out, new File(getTempDir(), "update.xml.exported").exists());
        assertTrue(readFully(new FileInputStream(new File(getTempDir(), "update.xml.exported"))).contains("xs.article "));
        assertTrue(readFully(new FileInputStream(new File(getTempDir(), "update.xml"))).contains("from the xml server"));
        JavaMain template = new JavaMain(getTempDir(), ExportAsTemplate.class.getName(), new String[0], config, "sysadmin",
            "sysadmin", "externalid:xs.article", "template.xml", "copy.");
        out = template.run("");
        assertEquals(out, 0, template.exitValue());
        assertTrue(readFully(new FileInputStream(new File(getTempDir(), "template.xml"))).contains("copy.xs.article"));
    }

    private PolicyCMServer login(StandardApplication application) throws Exception
    {
        ConnectionProperties connectionProperties = new ConnectionProperties(hub.getConnectionPropertiesUrl());
        CmClient client = (CmClient) HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
        application.readConnectionProperties(connectionProperties);
        application.init();
        PolicyCMServer cmServer = client.getPolicyCMServer();
        cmServer.setCurrentCaller(client.getUserServer().loginAndMerge("sysadmin", "sysadmin", null));
        return cmServer;
    }
}
