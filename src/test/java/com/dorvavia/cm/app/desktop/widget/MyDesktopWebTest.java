package com.dorvavia.cm.app.desktop.widget;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.statistics.application.StatisticsServerMain;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.server.impl.ManagerGeneric;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Properties;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The work frame's background creates the user's desktop and opens it; the URL viewer shows the
 * address set in the desktop's editor. The desktop's inbox shows content flagged for it as it is
 * committed. The statistics viewer shows the page views of the user's working sites, counted by the statistics
 * server's departmentanalyzer from the site's beacon (its parameter d, the department path) for each past day.
 */
public class MyDesktopWebTest extends TestBase
{
    private StatisticsServerMain _statistics;
    private AdminGui _gui;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        DatagramSocket udp = new DatagramSocket(0);
        ServerSocket tcp = new ServerSocket(0);
        ServerSocket rmi = new ServerSocket(0);
        Properties settings = new Properties();
        settings.setProperty("connectionPropertiesVersion", "1");
        settings.setProperty("statistics.serverUdpSocket.port", String.valueOf(udp.getLocalPort()));
        settings.setProperty("statistics.serverUrl.url", "tcp://localhost:" + tcp.getLocalPort());
        settings.setProperty("statistics.rmiEnvironment.providerUrl", "rmi://localhost:" + rmi.getLocalPort() + "/");
        udp.close();
        tcp.close();
        rmi.close();
        _statistics = new StatisticsServerMain(new File(getTempDir(), "statistics"), new ConnectionProperties(settings));
        _statistics.start();
        _gui = new AdminGui(getTempDir());
        _gui.start("\nstatistics.serverUrl.url=" + settings.getProperty("statistics.serverUrl.url") + "\n");
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            _gui.stop();
        } finally {
            _statistics.stop();
            super.tearDown();
        }
    }

    public void testDesktopUrlViewerInboxAndStatistics() throws Exception
    {
        // the example site is the administrator's working site (as its user settings save it); it had three page
        // views yesterday, a view today closes that day
        ContentId site = new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl())
            .getContentService().translateExternalId("site.example", null);
        _gui.importContent("<content><metadata><contentid><major>UserData</major><externalid>98</externalid></contentid>"
            + "</metadata><component group='workingSitesProvider/sites' name='count'>1</component>"
            + "<contentref group='workingSitesProvider/sites' name='reference0'><contentid><externalid>site.example"
            + "</externalid></contentid></contentref></content>");
        ManagerGeneric manager = (ManagerGeneric) _statistics.getManager();
        long now = System.currentTimeMillis();
        for (long time : new long[] { now - 86400000, now - 86400000, now - 86400000, now }) {
            LogMsgBase view = new LogMsgBase(time, "URL_REQUEST");
            view.setFieldInternal("d", "/" + site.getMajor() + "." + site.getMinor());
            manager.message(view);
        }
        manager.doTasks();

        _gui.login();
        String path = _gui.openWindow().get("work");
        String work = _gui.get(path);
        assertTrue(work, work.contains("My desktop") && work.contains("Inbox") && !work.contains("<iframe"));
        assertTrue(work, work.matches("(?s).*<table class='statistics'>.*Example Site.*<td class='hits'>\\s*3\\s*</td>\\s*</tr>.*"));
        work = _gui.sendAction(path, work, "edit", GuiPages.find(work, "\\$action:\"edit\", \\$target:\"work\", \\$contentId:\"([0-9.A-Z-]+)\""));
        work = _gui.sendAction(path, work, "saveAndView",
            GuiPages.find(work, "\\$action:\"saveAndView\", \\$target:\"work\", \\$contentId:\"([0-9.A-Z-]+)\""),
            GuiPages.find(work, "Address</h2>\\s*<input type='text' name='([a-z0-9_]+)'"), "http://localhost/status");
        assertTrue(work, work.contains("<iframe id='") && work.contains("src='http://localhost/status'")
            && work.contains("scrolling='no'"));

        // Content flagged for the inbox, committed meanwhile, comes in through InboxUpdateListener
        _gui.importContent("<content><metadata><contentid>"
            + "<major>Content</major><externalid>test.inbox</externalid></contentid><input-template>"
            + "<externalid>p.moderation.Comment</externalid></input-template><security-parent>"
            + "<externalid>p.RootDepartment</externalid></security-parent></metadata>"
            + "<component group='dorvavia.Content' name='name'>For the inbox</component>"
            + "<component group='p.Inbox' name='showContent'>true</component></content>");
        assertFalse(work, work.contains("For the inbox"));
        for (int i = 0; i < 30 && !work.contains("For the inbox"); i++) {
            Thread.sleep(1000);
            work = _gui.submit(path, work);
        }
        assertTrue(work, work.matches("(?s).*class=\"cm-inbox\".*For the inbox.*"));
    }
}
