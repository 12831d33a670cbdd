/*
 * Starts a content hub, a GreenMail SMTP server and the newsletter server in its own JVM, then
 * drives that server over RMI through the GUI's back end built in this JVM. Each shipped property
 * file is copied and rewritten so the RMI port, the hub connection URL and the SMTP port point at
 * this test's own servers. The test polls the RMI registry until the server binds and checks its
 * log for the startup messages. The hub's sysadmin then creates one newsletter addressed to a
 * two-line flat file and mails it twice, so four messages must reach GreenMail.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.mail.ContentProviderFactory;
import com.dorvavia.mail.Mailing;
import com.dorvavia.mail.NewsLetter;
import com.dorvavia.mail.NewsLetterServer;
import com.dorvavia.mail.NewsLetterSettings;
import com.dorvavia.mail.gui.AddressProviderConfig;
import com.dorvavia.mail.gui.NewsLetterGUI;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.Caller;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.Naming;

import javax.servlet.http.HttpServletRequest;

import org.mockito.Mockito;

/**
 * The newsletter server started as the program starts it: ApplicationFactory main on the shipped
 * pear/NewsLetterServer.properties (in a JVM of its own, the RMI port moved to a free one), bound in its RMI
 * registry, with the hub's user server. The GUI's back end (pear/NewsLetterGUI.properties)
 * offers the configured address providers, and the hub's administrator, with the permissions of the global
 * ACL the hub made, sends two mailings one after the other.
 */
public class NewsLetterServerStartTest extends TestBase
{
    /**
     * Each name is read from the classpath as pear/<name>.properties, rewritten, and written into
     * the temp pear directory that the server and the GUI read.
     */
    private static final String[] CONFIGS = { "NewsLetterServer", "DorvaviaClient", "SMTPMailTransporter",
        "RMIRegistry", "MBeanServer", "HubCmClient", "HubConnectionProperties", "FlatFileAddressProvider",
        "UserServerAddressProvider", "NewsLetterGUI", "NewsLetterServerRemote" };

    public void testStartsAndSendsNewsLetters() throws Exception
    {
        // Kept as a string because it replaces every literal 8049 in the copied files.
        String port = String.valueOf(freePort());
        int smtpPort = freePort();
        File dir = new File(getTempDir(), "pear");
        HubServer hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        for (String config : CONFIGS) {
            // All three replacements are plain substring swaps applied to every file, so a file
            // without those texts is copied unchanged.
            writeFile(new File(dir, config + ".properties"), readResource("pear/" + config + ".properties").replace("8049", port)
                .replace("http://localhost:8040/connection.properties", hub.getConnectionPropertiesUrl().toString())
                .replace("smtpport=25", "smtpport=" + smtpPort));
        }
        // The server JVM's logging option names this file only by the relative path
        // logging.properties.
        writeFile(new File(getTempDir(), "logging.properties"), readResource("pear/logging.properties"));
        // Bound to the same free port that replaced smtpport=25, so the server's transporter
        // delivers here.
        GreenMail smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // Used only to connect to the hub for the sysadmin login, and destroyed in the finally
        // block.
        StandardApplication client = new StandardApplication("client");

        // ApplicationFactory main runs with the rewritten server properties, and the policy file
        // comes from the test classpath as a URL.
        JavaMain server = new JavaMain(getTempDir(), ApplicationFactory.class.getName(), new String[] {
            "-Djava.util.logging.config.file=logging.properties",
            "-Djava.security.policy=" + getClass().getClassLoader().getResource("pear/pear.policy") },
            new File(dir, "NewsLetterServer.properties").getPath()).start();
        try {
            Object remote = null;
            // Up to 300 lookups with a 100 ms sleep after each failure, about 30 seconds; if the
            // server never binds, remote stays null and the next assertion fails with the log as
            // its message.
            for (int i = 0; i < 300 && remote == null; i++) {
                try {
                    remote = Naming.lookup("rmi://localhost:" + port + "/newsLetterServer");
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            // Passing log() as the message makes a failure show the server's output.
            assertTrue(log(), remote instanceof NewsLetterServerInternalRemote);
            assertTrue(log(), log().contains("Newsletter server successfully started"));
            assertTrue(new File(getTempDir(), "newsletter-storage/mailings/active").isDirectory());
            assertTrue(log(), log().contains("cm_client connected"));

            Caller admin = hub.connect(client).getUserServer().loginAndMerge("sysadmin", "sysadmin", null);

            NewsLetterGUI gui = (NewsLetterGUI) ApplicationFactory.createApplication(new String[] {
                new File(dir, "NewsLetterGUI.properties").getPath() });
            // The last config named "Flat file" wins; if there is none, flatFile stays null and
            // the test fails when the settings are built.
            AddressProviderConfig flatFile = null;
            for (AddressProviderConfig config : gui.getAddressProviderConfigs()) {
                if (config.getAddressProviderName().equals("Flat file")) {
                    flatFile = config;
                }
            }
            assertEquals(2, gui.getAddressProviderConfigs().length);
            // Only addressprovider_url is stubbed; any other parameter the controller asks for
            // returns null from the mock.
            HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
            // A file URI for two addresses, so each mailing has two recipients.
            Mockito.when(request.getParameter("addressprovider_url")).thenReturn(
                writeFile(new File(getTempDir(), "addresses.txt"), "a@x.test\nb@x.test\n").toURI().toString());

            NewsLetterServer newsLetters = gui.getNewsLetterServer();
            NewsLetterSettings settings = new NewsLetterSettings();
            settings.setName("Weekly");
            settings.setContentProvider(ContentProviderFactory.makeHttpContentProvider(hub.getConnectionPropertiesUrl()));
            settings.setAddressProvider(flatFile.getAddressProviderController().service(request, null));
            settings.setOriginator("letters@x.test");
            NewsLetter letter = newsLetters.createNewsLetter(settings, admin);
            // The same letter is mailed twice in a row, and only the second mailing is waited on
            // below.
            Mailing first = newsLetters.mail(letter, admin);
            Mailing second = newsLetters.mail(letter, admin);
            // Polls the second mailing for up to 300 × 100 ms; the first is then expected to be
            // finished as well.
            for (int i = 0; i < 300 && !newsLetters.getMailing(second.getId(), admin).isFinished(); i++) {
                Thread.sleep(100);
            }
            assertTrue(newsLetters.getMailing(first.getId(), admin).isFinished());
            assertTrue(newsLetters.getMailing(second.getId(), admin).isFinished());
            // 2 addresses × 2 mailings = 4 messages.
            assertEquals(4, smtp.getReceivedMessages().length);
        } finally {
            // Applications made through the factory in this JVM are stopped first, then the server
            // process is killed and awaited before SMTP and the hub go down.
            ApplicationFactory.stop();
            client.destroy();
            server.getProcess().destroy();
            server.getProcess().waitFor();
            smtp.stop();
            hub.stop();
        }
    }

    /**
     * Returns an empty string while the server has not yet written pear.log, so callers can use it
     * before the file exists.
     */
    private String log() throws Exception
    {
        File log = new File(getTempDir(), "pear.log");
        return log.exists() ? readFully(new FileInputStream(log)) : "";
    }
}
