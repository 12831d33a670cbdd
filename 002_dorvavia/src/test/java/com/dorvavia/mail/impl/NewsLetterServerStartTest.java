package com.dorvavia.mail.impl;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.rmi.Naming;

/**
 * The newsletter server started as the program starts it: ApplicationFactory main on the shipped
 * pear/NewsLetterServer.properties (in a JVM of its own, the RMI port moved to a free one), bound in its RMI
 * registry, with the hub's user server.
 */
public class NewsLetterServerStartTest extends TestBase
{
    private static final String[] CONFIGS = { "NewsLetterServer", "DorvaviaClient", "SMTPMailTransporter",
        "RMIRegistry", "MBeanServer", "HubCmClient", "HubConnectionProperties" };

    public void testStartsAndIsBound() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        String port = String.valueOf(socket.getLocalPort());
        socket.close();
        File dir = new File(getTempDir(), "pear");
        HubServer hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        for (String config : CONFIGS) {
            writeFile(new File(dir, config + ".properties"), readResource("pear/" + config + ".properties").replace("8049", port)
                .replace("http://localhost:8040/connection.properties", hub.getConnectionPropertiesUrl().toString()));
        }
        writeFile(new File(getTempDir(), "logging.properties"), readResource("pear/logging.properties"));

        JavaMain server = new JavaMain(getTempDir(), ApplicationFactory.class.getName(), new String[] {
            "-Djava.util.logging.config.file=logging.properties",
            "-Djava.security.policy=" + getClass().getClassLoader().getResource("pear/pear.policy") },
            new File(dir, "NewsLetterServer.properties").getPath()).start();
        try {
            Object remote = null;
            for (int i = 0; i < 300 && remote == null; i++) {
                try {
                    remote = Naming.lookup("rmi://localhost:" + port + "/newsLetterServer");
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            assertTrue(log(), remote instanceof NewsLetterServerInternalRemote);
            assertEquals(0, ((NewsLetterServerInternalRemote) remote).getAddressProviderConfigs().length);
            assertTrue(log(), log().contains("Newsletter server successfully started"));
            assertTrue(new File(getTempDir(), "newsletter-storage/mailings/active").isDirectory());
            assertTrue(log(), log().contains("cm_client connected"));
        } finally {
            server.getProcess().destroy();
            server.getProcess().waitFor();
            hub.stop();
        }
    }

    private String log() throws Exception
    {
        File log = new File(getTempDir(), "pear.log");
        return log.exists() ? readFully(new FileInputStream(log)) : "";
    }
}
