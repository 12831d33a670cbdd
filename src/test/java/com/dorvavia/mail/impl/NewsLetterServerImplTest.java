/*
 * Tests the newsletter server against a GreenMail SMTP server, a JDK HttpServer that serves each
 * letter's body, and a tiny content repository whose user service holds the permissions. setUp
 * builds the users, the ACL, the RMI registry, the MBean server and both mail and web servers once
 * per test. startServer builds a fresh NewsLetterServerImpl from a config map and a module array
 * each time, so the restart tests can call stopServer and then startServer over the same storage
 * directory. stopServer must join the mailer thread before a new server is built. Tests that need
 * the user server set the ApplicationFactory's static application and clear it again in a finally
 * block.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.ejb.user.stub.TinyUserDataFinder;
import com.dorvavia.ejb.user.stub.UserSecurityHandlerStub;
import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.mail.AddressProviderFactory;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.mail.ContentProviderFactory;
import com.dorvavia.mail.FlatFileAddressProvider;
import com.dorvavia.mail.HttpContentProvider;
import com.dorvavia.mail.MIMEMessage;
import com.dorvavia.mail.MailHeaders;
import com.dorvavia.mail.MailSettings;
import com.dorvavia.mail.Mailing;
import com.dorvavia.mail.MailingSettings;
import com.dorvavia.mail.NewsLetter;
import com.dorvavia.mail.NewsLetterClient;
import com.dorvavia.mail.NewsLetterServer;
import com.dorvavia.mail.NewsLetterSettings;
import com.dorvavia.mail.Recipient;
import com.dorvavia.mail.gui.AddressProviderConfig;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.DorvaviaApplication;
import com.dorvavia.pear.SUNRMIRegistry;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.pear.impl.DorvaviaMBeanServer;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.impl.EjbUserService;
import com.dorvavia.user.service2server.ServiceUserServer;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.mockito.Mockito;

/**
 * The newsletter server sends mailings in batches to a local SMTP server and recovers after a
 * restart; then the rules it rests on. The server is the PEAR application, with its modules built here as
 * the PEAR config would build them.
 */
public class NewsLetterServerImplTest extends TestBase
{
    /**
     * The first four entries of the module object array in startServer follow this order, and each
     * name becomes a "ref.dorvavia.config.<name>" key mapped to itself.
     */
    static final String[] MODULE_NAMES = {"RMIRegistry", "MBeanServer", "DorvaviaClient", "SMTPMailTransporter"};

    TinyContentRepository repository;
    EjbUserService userService;
    UserServer userServer;
    Caller admin;
    Caller editor;
    /**
     * Numeric id of the ACL that admin creates in setUp; grant adds entries to it, and startServer
     * passes it to the server as permission.aclId.
     */
    int aclId;
    int smtpPort;
    int rmiPort;
    GreenMail smtp;
    HttpServer http;
    SUNRMIRegistry registry;
    DorvaviaMBeanServer mbeanServer;
    /**
     * Null whenever no server is built; stopServer resets it, and startServer replaces it.
     */
    NewsLetterServerImpl server;
    /**
     * Kept across restarts: each server built by startServer points storage.file.directory here,
     * so a new instance reads back the mailings the previous one left.
     */
    File storage;
    /**
     * Set only after server.start() has been called, and it decides how stopServer shuts the
     * server down.
     */
    boolean started;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // Directory shared by the content repository and the user security stub.
        File hub = new File(getTempDir(), "hub");
        hub.mkdirs();
        repository = new TinyContentRepository(hub.getPath());
        userService = new EjbUserService(new UserSecurityHandlerStub(hub, new com.dorvavia.user.server.UserId("98"),
            "sysadmin", "sysadmin", new TinyUserDataFinder(repository)));
        userServer = new ServiceUserServer(repository, userService, "newsletter", "secret", 0, 0, 100);
        admin = userService.login("sysadmin", "sysadmin");
        // Created by admin; the editor's and viewer's permissions are later added to it as
        // entries.
        aclId = userService.createAcl(admin.getUserId()).getAclId().getAclIdInt();
        editor = register("editor");
        // The editor holds all five newsletter permissions and is the caller used for creating,
        // mailing and reading in most tests.
        grant(editor, "newsletterView", "newsletterAdmin", "newsletterCreate", "newsletterChange", "newsletterSend");

        // The registry and the MBean server's provider URL and JMX service URL all use this one
        // port, and the GUI test's client looks the server up on it too.
        rmiPort = freePort();
        registry = new SUNRMIRegistry(new ConfigReadMap(map("name", "registry", "host", "localhost",
            "port", "" + rmiPort, "isLocal", "true", "protocol", "rmi",
            "java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory")));
        mbeanServer = new DorvaviaMBeanServer(new ConfigReadMap(map("name", "newsletter", "createNewServer",
            "true", "host", "localhost", "localRMIRegistry", "true",
            "java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory",
            "java.naming.provider.url", "rmi://localhost:" + rmiPort,
            "jmxServiceUrl", "service:jmx:rmi:///jndi/rmi://localhost:" + rmiPort + "/newsletter-jmx")),
            registry);
        // taken after the RMI ports, which are chosen by the system too
        smtpPort = freePort();
        // Built but not started here, so the first test's first server finds no SMTP listener;
        // tests that need delivery call smtp.start() themselves.
        smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

        // Port 0 lets the system choose; newsLetterSettings reads the chosen port back through
        // http.getAddress().getPort().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/letter", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                // The body echoes the request's query string, so a URL with no query yields "Hello
                // null", which the first test asserts.
                byte[] body = ("Hello " + exchange.getRequestURI().getQuery() + "\n").getBytes("US-ASCII");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
                // The exact body length is sent as the content length, so the response is fixed
                // length rather than chunked.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
        // Only the path is chosen here; the directory is not created by this method.
        storage = new File(getTempDir(), "newsletter");
    }

    @Override
    protected void tearDown() throws Exception
    {
        // Stops the server and joins its mailer before the SMTP, RMI and HTTP services it may be
        // using are stopped.
        stopServer();
        if (mbeanServer != null) {
            mbeanServer.stop();
        }
        if (registry != null) {
            registry.stop();
        }
        smtp.stop();
        http.stop(0);
        repository.close();
        super.tearDown();
    }

    public void testMailingSentInBatchesAndRecoveredAfterRestart() throws Exception
    {
        // the SMTP server is down at first: the batch fails transiently and its recipients stay queued
        startServer();
        // Batch size 1 and four lines, of which "no>address" is the one counted later as an error;
        // the other three are delivered.
        NewsLetter letter = createNewsLetter("Weekly", flatFile("a@x.test", "b@x.test", "no>address", "c@x.test"), 1);
        Mailing mailing = server.mail(letter, editor);
        MailingInternal internal = server.getMailingInternal(mailing.getId());
        waitFor(internal, "Sending");
        stopServer();
        // Nothing could be sent while SMTP was down, so all four recipients, the malformed one
        // included, are still remaining.
        assertEquals(4, internal.getNumberRemaining());
        assertEquals(0, internal.getNumberSent());

        smtp.start();
        startServer();
        // The new server instance finds the mailing in storage under the same id and finishes it
        // now that SMTP is running.
        waitFor(server.getMailingInternal(mailing.getId()), "Finished");

        Mailing done = server.getMailing(mailing.getId(), editor);
        assertEquals(3, done.getNumberSent());
        assertEquals(1, done.getNumberErrors());
        assertEquals("no>address", ((Recipient) server.getFailedRecipients(mailing.getId(), editor).iterator().next())
            .getAddress());
        // receivedBy sorts the addresses, so the order of delivery does not matter.
        assertEquals(Arrays.asList("a@x.test", "b@x.test", "c@x.test"), receivedBy());
        // The content URL has no query, so the echoed body is "Hello null".
        assertEquals("Hello null", ((String) smtp.getReceivedMessages()[0].getContent()).trim());
    }

    public void testRecipientsFromUserServerGroup() throws Exception
    {
        smtp.start();
        startServer();
        // The user server address provider finds the user server through this static application,
        // so it must be set before mailing and cleared afterwards.
        setApplication(server);
        try {
            addUser("d@x.test", "weekly");
            addUser("e@x.test", "weekly");
            addUser("f@x.test", "monthly");
            NewsLetter letter = createNewsLetter("Weekly",
                AddressProviderFactory.createUserServerAddressProvider("lists", "letter", "weekly"), -1);
            Mailing mailing = server.mail(letter, editor);
            waitFor(server.getMailingInternal(mailing.getId()), "Finished");
            assertEquals(Arrays.asList("d@x.test", "e@x.test"), receivedBy());
        } finally {
            setApplication(null);
        }
    }

    public void testUserServerClearsTheOldAttributesOfAReplacedGroup() throws Exception
    {
        User user = userServer.createUser();
        user.getIntegerId();
        user.setPersistent("lists", "letter", "weekly", admin);
        user.setPersistent("lists", "digest", "monthly", admin);
        // With the flag true the group is replaced as a whole: "digest" is dropped and only
        // letter=daily remains.
        user.setPersistentGroup("lists", map("letter", "daily"), true, admin);
        assertEquals(map("letter", "daily"), user.getPersistentGroup("lists", admin));
    }

    /**
     * The GUI's client reaches the started server over RMI, builds the address provider with the
     * controller the server's config names, creates a newsletter, lists and starts mailings.
     */
    public void testClientListsAndStartsMailings() throws Exception
    {
        smtp.start();
        startServer();
        setApplication(server);
        StandardApplication gui = new StandardApplication("gui");
        try {
            // Unlike the other tests, this one starts the server; started=true makes stopServer
            // call server.stop().
            server.start();
            started = true;
            NewsLetterClient client = new NewsLetterClient();
            // Points the client at the same registry port that the server's registry module
            // listens on.
            client.setRmiEnvironment(new RmiEnvironment("rmi://localhost:" + rmiPort,
                "com.sun.jndi.rmi.registry.RegistryContextFactory"));
            gui.addApplicationComponent(client);
            gui.init();
            NewsLetterServer remote = client.getNewsLetterServer();

            // configs[0] comes from the AddressProvider module that startServer builds from the
            // addressProvider sub-config, whose name is "Flat file".
            AddressProviderConfig[] configs = client.getAddressProviderConfigs();
            assertEquals("Flat file", configs[0].getAddressProviderName());
            HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
            // The controller reads the address list URL from the addressprovider_url parameter;
            // the mock returns the URL of a one-line flat file.
            Mockito.when(request.getParameter("addressprovider_url")).thenReturn(
                ((FlatFileAddressProvider) flatFile("g@x.test")).getURL().toString());
            NewsLetterSettings settings = newsLetterSettings("Daily",
                configs[0].getAddressProviderController().service(request, null), -1);
            NewsLetter letter = remote.createNewsLetter(settings, editor);

            MailingSettings later = new MailingSettings();
            // A start date an hour ahead keeps this mailing queued, so it is the only active
            // mailing when the list is read.
            later.setStartDate(new Date(System.currentTimeMillis() + 3600000L));
            Mailing queued = remote.mail(letter, later, editor);
            assertEquals(queued.getId(), ((Mailing) remote.getActiveMailings(editor).iterator().next()).getId());

            Mailing now = remote.mail(letter, editor);
            // Polls up to 500 times at 10 ms, about five seconds, for the immediate mailing to
            // finish.
            for (int i = 0; i < 500 && !remote.getMailing(now.getId(), editor).isFinished(); i++) {
                Thread.sleep(10);
            }
            assertEquals(1, remote.getMailing(now.getId(), editor).getNumberSent());
            assertEquals(Arrays.asList("g@x.test"), receivedBy());
        } finally {
            gui.destroy();
            setApplication(null);
        }
    }

    public void testBatchHoldsBatchSizePlusOneAndIsUncertainAfterRestart() throws Exception
    {
        startServer();
        NewsLetter letter = createNewsLetter("Weekly", flatFile("a@x.test"), 1);
        MailingSettings settings = new MailingSettings();
        settings.setStartDate(new Date(System.currentTimeMillis() + 3600000L));
        // These five recipients take the place of the newsletter's one flat file address for this
        // mailing.
        settings.setRecipients(Arrays.asList(new Recipient("r1@x.test", null), new Recipient("r2@x.test", null),
            new Recipient("r3@x.test", null), new Recipient("r4@x.test", null), new Recipient("r5@x.test", null)));
        Mailing mailing = server.mail(letter, settings, editor);

        // With batch size 1 the batch holds two recipients, r1 and r2, as the assertions below
        // show; the start date an hour ahead keeps it from being sent.
        Iterator batch = server.getMailingInternal(mailing.getId()).getBatch();
        assertEquals("r1@x.test", ((Recipient) batch.next()).getAddress());
        assertEquals("r2@x.test", ((Recipient) batch.next()).getAddress());
        assertFalse(batch.hasNext());

        // the server stops with the batch unfinished: after the restart its recipients are uncertain
        stopServer();
        startServer();
        Mailing recovered = server.getMailing(mailing.getId(), editor);
        assertEquals("Sending", recovered.getStatus());
        // Of the five recipients, the two in the unfinished batch become uncertain and the other
        // three stay remaining.
        assertEquals(3, recovered.getNumberRemaining());
        assertEquals(2, recovered.getNumberUncertain());
        assertEquals(letter.getName(), recovered.getNewsLetter().getName());
    }

    public void testStoppedMailingRecoveredAfterRestart() throws Exception
    {
        // a stopped mailing is "Finished" without a finished date; the restart still recovers it
        startServer();
        MailingSettings later = new MailingSettings();
        later.setStartDate(new Date(System.currentTimeMillis() + 3600000L));
        Mailing mailing = server.mail(createNewsLetter("Weekly", flatFile("a@x.test"), -1), later, editor);
        // The mailing is stopped before its start date, so it never sends.
        server.stopMailing(mailing.getId(), editor);
        stopServer();
        startServer();
        Mailing stopped = server.getMailing(mailing.getId(), editor);
        assertNotNull(stopped);
        assertEquals("Finished", stopped.getStatus());
        assertNull(stopped.getFinishedDate());
    }

    public void testRefusingSmtpServerBreaksMailing() throws Exception
    {
        // an SMTP server that refuses service (554) is a permanent failure: the mailing gives up; when it is
        // busy later (421), a failure the transporter's next transaction may outlive, the next mailing waits
        final ServerSocket refusing = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        // A one-element array, so the anonymous thread can count the connections it has answered
        // and the test thread can read the count.
        final int[] answered = new int[1];
        Thread answer = new Thread() {
            public void run()
            {
                try {
                    while (true) {
                        java.net.Socket socket = refusing.accept();
                        // Only the first connection gets 554; every later one gets 421.
                        socket.getOutputStream().write((answered[0]++ == 0 ? "554 No service\r\n" : "421 Busy\r\n")
                            .getBytes("US-ASCII"));
                        // Reads one line from the client before answering 221 and closing the
                        // socket.
                        new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine();
                        socket.getOutputStream().write("221 Bye\r\n".getBytes("US-ASCII"));
                        socket.close();
                    }
                } catch (java.io.IOException closed) {
                }
            }
        };
        answer.setDaemon(true);
        answer.start();
        // startServer reads smtpPort, so the server's transporter connects to this refusing
        // socket.
        smtpPort = refusing.getLocalPort();
        try {
            startServer();
            Mailing mailing = server.mail(createNewsLetter("Weekly", flatFile("a@x.test", "b@x.test"), -1), editor);
            waitFor(server.getMailingInternal(mailing.getId()), "Broken");
            // Both recipients are still remaining after the mailing breaks.
            assertEquals(2, server.getMailing(mailing.getId(), editor).getNumberRemaining());

            Mailing later = server.mail(createNewsLetter("Daily", flatFile("c@x.test"), -1), editor);
            // Waits, up to about five seconds, until three connections have been answered, so the
            // later mailing has met 421 at least once.
            for (int i = 0; i < 500 && answered[0] < 3; i++) {
                Thread.sleep(10);
            }
            assertEquals("Sending", server.getMailing(later.getId(), editor).getStatus());
        } finally {
            // Closing the socket makes accept throw, which ends the answering thread through the
            // caught IOException.
            refusing.close();
        }
    }

    public void testPermissions() throws Exception
    {
        startServer();
        Caller viewer = register("viewer");
        Caller stranger = register("stranger");
        // The viewer holds only newsletterView; the stranger holds no permission at all.
        grant(viewer, "newsletterView");
        createNewsLetter("Weekly", flatFile("a@x.test"), -1);

        assertTrue(server.checkAccess(viewer));
        assertFalse(server.checkAccess(stranger));
        assertEquals(1, server.getAllNewsLetters(viewer).size());
        try {
            server.getAllNewsLetters(stranger);
            fail();
        } catch (PermissionDeniedException expected) {
        }
        try {
            server.createNewsLetter(newsLetterSettings("Other", flatFile("a@x.test"), -1), viewer);
            fail();
        } catch (PermissionDeniedException expected) {
        }
        try {
            server.shutDown(viewer);
            fail();
        } catch (PermissionDeniedException expected) {
        }
        try {
            server.mail(new MIMEMessage("Hello", new MailHeaders(), "text/plain"), new MailSettings(), viewer);
            fail();
        } catch (PermissionDeniedException expected) {
        }
        userService.logout("viewer");
        // After logout the same caller no longer passes the access check.
        assertFalse(server.checkAccess(viewer));
    }

    // ---- fixture

    void startServer() throws Exception
    {
        // Client application module that hands the server the user server under the name
        // "UserServer".
        DorvaviaApplication client = new DorvaviaApplication(new ConfigReadMap(map("name", "client",
            "ref.dorvavia.config.UserServer", "userServer")), new Object[] {userServer}, new String[] {"UserServer"});
        SMTPMailTransporter transporter = new SMTPMailTransporter(new ConfigReadMap(map("smtphost", "127.0.0.1",
            "smtpport", "" + smtpPort)));

        // The addressProvider.* keys form the sub-config that the AddressProvider module is built
        // from below.
        Map config = map("name", "newsletter", "remoteName", "newsLetterServer", "batchsize", "100",
            "storage.file.directory", storage.getPath(), "permission.aclId", "" + aclId,
            "maildelay", "0", "minimumbatch", "1",
            "addressProvider.addressProviderName", "Flat file",
            "addressProvider.class", AddressProviderFileURL.class.getName(),
            "addressProvider.view", "fileurl.jsp",
            "addressProvider.controller", "com.dorvavia.mail.gui.impl.AddressProviderFileURLController");
        for (String name : MODULE_NAMES) {
            config.put("ref.dorvavia.config." + name, name);
        }
        // The AddressProvider module is referenced under its own name, outside MODULE_NAMES.
        config.put("ref.dorvavia.config.AddressProvider", "addressProvider");
        ConfigReadMap serverConfig = new ConfigReadMap(config);
        // The object array and the name array are parallel: each module must sit at the same index
        // as its name.
        server = new NewsLetterServerImpl(serverConfig, new Object[] {registry, mbeanServer, client, transporter,
            new AddressProviderConfig(serverConfig.getSubConfig("addressProvider"))},
            new String[] {MODULE_NAMES[0], MODULE_NAMES[1], MODULE_NAMES[2], MODULE_NAMES[3], "AddressProvider"});
    }

    void stopServer()
    {
        // Does nothing when no server is built, so both tests and tearDown can call it.
        if (server != null) {
            if (started) {
                server.stop();
            } else {
                // A server that was never started has only its mailer shut down; in both cases
                // join below waits for the mailer thread to end.
                server.mailer.shutDown();
            }
            started = false;
            try {
                server.mailer.join();
            } catch (InterruptedException e) {
                // An interrupt while joining becomes an unchecked exception, so the method needs
                // no throws clause.
                throw new IllegalStateException(e);
            }
            server = null;
        }
    }

    NewsLetter createNewsLetter(String name, com.dorvavia.mail.AddressProvider addresses, int batchSize)
        throws Exception
    {
        return server.createNewsLetter(newsLetterSettings(name, addresses, batchSize), editor);
    }

    NewsLetterSettings newsLetterSettings(String name, com.dorvavia.mail.AddressProvider addresses, int batchSize)
        throws Exception
    {
        // Each newsletter fetches its body from the local /letter handler; its Subject header is
        // the newsletter's name.
        HttpContentProvider content = ContentProviderFactory.makeHttpContentProvider(
            new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/letter"));
        content.setHeader("Subject", name);
        NewsLetterSettings settings = new NewsLetterSettings();
        settings.setName(name);
        settings.setDescription(name + " letter");
        settings.setContentProvider(content);
        settings.setAddressProvider(addresses);
        settings.setOriginator("letters@x.test");
        settings.setBatchSize(batchSize);
        return settings;
    }

    com.dorvavia.mail.AddressProvider flatFile(String... addresses) throws Exception
    {
        // Each call writes a new temp file with one address per line, as given, including
        // malformed ones.
        File file = File.createTempFile("addresses", ".txt", getTempDir());
        FileWriter writer = new FileWriter(file);
        for (String address : addresses) {
            writer.write(address + "\n");
        }
        writer.close();
        return AddressProviderFactory.createFlatFileAddressProvider(file.toURI().toURL());
    }

    void grant(Caller caller, String... permissions) throws Exception
    {
        // One entry per caller, with every named permission, added by admin to the shared ACL.
        AclEntry entry = new AclEntry(caller.getUserId());
        for (String permission : permissions) {
            entry.addPermission(permission);
        }
        userService.addAclEntry(new AclId(aclId), entry, admin);
    }

    Caller register(String login) throws Exception
    {
        User user = userServer.createUser();
        user.getIntegerId();
        // The password is the login plus "1", and the login below uses the same pair.
        user.register(login, login + "1");
        return userService.login(login, login + "1");
    }

    void addUser(String email, String letter) throws Exception
    {
        User user = userServer.createUser();
        user.getIntegerId();
        // Stores the user's email under userInfo and the newsletter choice under the lists group
        // that the user server address provider selects on.
        user.setPersistent("userInfo", "email", email, admin);
        user.setPersistent("lists", "letter", letter, admin);
    }

    /**
     * The envelope recipients the SMTP server delivered to, sorted.
     */
    List receivedBy() throws Exception
    {
        // The TreeSet sorts the addresses and drops duplicates; users whose inbox is empty are
        // left out.
        TreeSet addresses = new TreeSet();
        for (GreenMailUser user : smtp.getManagers().getUserManager().listUser()) {
            if (smtp.getManagers().getImapHostManager().getInbox(user).getMessageCount() > 0) {
                addresses.add(user.getEmail());
            }
        }
        return new ArrayList(addresses);
    }

    static void waitFor(MailingInternal mailing, String status) throws InterruptedException
    {
        // Up to 500 waits of 10 ms; on timeout the assertion reports the last status that was
        // seen.
        for (int i = 0; i < 500 && !status.equals(mailing.getStatus()); i++) {
            Thread.sleep(10);
        }
        assertEquals(status, mailing.getStatus());
    }

    /**
     * The PEAR start (ApplicationFactory.createApplication) makes the server the application; the user
     * server address provider finds the user server through it.
     */
    static void setApplication(NewsLetterServerImpl application) throws Exception
    {
        // Sets the private static field by reflection; passing null clears it.
        Field field = ApplicationFactory.class.getDeclaredField("theApplication");
        field.setAccessible(true);
        field.set(null, application);
    }

    static Map map(String... keysAndValues)
    {
        Map map = new HashMap();
        // Reads the arguments as key and value pairs, so map("a", "1", "b", "2") gives {a=1, b=2};
        // an odd count fails on the last key with an index out of bounds.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
