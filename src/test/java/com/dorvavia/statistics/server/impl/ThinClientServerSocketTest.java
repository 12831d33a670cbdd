/*
 * Runs the thin protocol end to end over a real socket. setUp builds a manager with one analyzer,
 * "article", and starts it. It then opens a ThinClientServerSocket and a
 * ThinRemoteSupportSocketImpl on the same free port. The tests feed page views straight into the
 * manager and read them back through the remote client. tearDown stops the server before the
 * manager.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupportSocketImpl;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.test.common.TestBase;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The thin protocol's operations over the socket, as the socket client asks them.
 */
public class ThinClientServerSocketTest extends TestBase
{
    private ManagerImpl _manager;
    private ThinClientServerSocket _server;
    private ThinRemoteSupportSocketImpl _remote;
    private TimeResolution _minute;
    private long _start;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _manager = new ManagerImpl(null, Calendar.getInstance(), getTempDir().getPath());
        _manager.register(ManagerAnalyzersTest.analyzer("article"));
        _manager.start();
        _minute = TimeResolution.createTimeResolution("MINUTE", _manager.getCalendar());
        // The start of the current minute bin, moved back ten minutes so that every test time
        // falls in a bin already past; e.g. now 12:34:20 gives 12:34:00, then 12:24:00.
        _start = _minute.getStartTime(System.currentTimeMillis()) - 10 * 60000;
        int port = freePort();
        _server = new ThinClientServerSocket("localhost", port, _manager, null);
        _remote = new ThinRemoteSupportSocketImpl("localhost", port);
    }

    @Override
    protected void tearDown() throws Exception
    {
        _server.stop();
        _manager.stop();
        super.tearDown();
    }

    public void testOperations() throws Exception
    {
        // The first two views land in the bin at _start with ids 1.2 and 1.3; the third, 61
        // seconds on, lands in the next minute's bin.
        view(_start, "1.2");
        view(_start + 1000, "1.3");
        view(_start + 61000, "1.2");

        _remote.ping();
        assertEquals(Arrays.asList("article"), Arrays.asList(_remote.listAnalyzers()));
        // The last available group must be the minute holding the third view.
        assertEquals(_minute.createSelection(_start + 61000), _remote.getAvailableTimeBinGroups("article", _minute).getLast());

        ThinManagerImpl thin = new ThinManagerImpl(_remote, 0, 10, _manager.getCalendar());
        // With the flag set the result is the earlier bin at _start; with it cleared it is the
        // later one, as the two asserts require.
        TimeSelection closed = _remote.getLatestNonEmptyTimeSelection(thin, "article", _minute, true);
        assertEquals(_minute.createSelection(_start), closed);
        assertEquals(_minute.createSelection(_start + 61000),
            _remote.getLatestNonEmptyTimeSelection(thin, "article", _minute, false));

        // only the keys asked for
        ThinAnalyzerContext article = thin.getThinAnalyzerContext("article");
        // "none" has no views, so only "1.3" counts; its single view gives int0 "1".
        ThinTimeBinGroup group = _remote.getThinTimeBinGroup(article, new String[] { "1.3", "none" }, closed);
        assertTrue(group.isClosed());
        assertEquals(1, group.getKeyCount());
        assertEquals("1", group.getThinTimeBin("1.3").getField("int0"));
        // A null key array returns every key in the bin: 1.2 and 1.3.
        assertEquals(2, _remote.getThinTimeBinGroup(article, null, closed).getKeyCount());

        // a message enqueued by a client reaches the manager
        LogMsgBase msg = new LogMsgBase(_start + 62000, "URL_REQUEST");
        msg.setFieldInternal("id", "1.2");
        assertTrue(_remote.enqueueMessage(msg));
        // The message falls in the second bin, where 1.2 already had one view. The assert reads
        // "2" right after enqueueMessage returns.
        assertEquals("2", _manager.getValue("article", _minute.createSelection(_start + 61000), "1.2", "int0"));
    }

    public void testUnknownAnalyzerIsAnError() throws Exception
    {
        // An analyzer name the manager lacks comes back as null rather than an exception.
        assertNull(_remote.getAvailableTimeBinGroups("none", _minute));
    }

    /** A stopped server listens again once started. */
    public void testRestartsAfterStop() throws Exception
    {
        // The same server object is stopped and started again on its original port, which the
        // existing remote client still uses.
        _server.stop();
        _server.start();
        _remote.ping();
        assertEquals(Arrays.asList("article"), Arrays.asList(_remote.listAnalyzers()));
    }

    /**
     * Feeds a URL_REQUEST message straight into the manager, bypassing the socket.
     */
    private void view(long time, String id)
    {
        LogMsgBase msg = new LogMsgBase(time, "URL_REQUEST");
        msg.setFieldInternal("id", id);
        _manager.message(msg);
    }
}
