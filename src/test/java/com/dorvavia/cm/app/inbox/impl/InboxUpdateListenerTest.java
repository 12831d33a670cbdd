/*
 * Checks InboxUpdateListener against a real SystemInboxStorage and a mocked CM server that answers
 * with content stubs. Each event goes in as a one-element batch. The storage's entries and queue
 * then show whether the version was queued, kept or taken out. A version counts as flagged when
 * its p.Inbox showContent component reads "true".
 */
package com.dorvavia.cm.app.inbox.impl;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;
import com.dorvavia.test.common.TestBaseMockito;

import java.util.Arrays;

/**
 * Which change events put a content version in the inbox's queue and which take it out.
 */
public class InboxUpdateListenerTest extends TestBaseMockito
{
    private final ContentId _id = new ContentId(5, 7);
    private SystemInboxStorage _storage;
    private CMServer _server;
    private InboxUpdateListener _listener;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _storage = new SystemInboxStorage(10);
        _server = mock(CMServer.class);
        CmClient client = mock(CmClient.class);
        when(client.getCMServer()).thenReturn(_server);
        _listener = new InboxUpdateListener(_storage, client);
    }

    /**
     * Stubs the given version's content so its p.Inbox showContent component reads showContent.
     * Later calls restub the same version.
     */
    private void flagged(long version, String showContent) throws Exception
    {
        ContentRead content = mock(ContentRead.class);
        when(content.getComponent("p.Inbox", "showContent")).thenReturn(showContent);
        when(_server.getContent(new VersionedContentId(_id, (int) version))).thenReturn(content);
    }

    /**
     * Builds a change event for the fixed content with the given type, view and version, and
     * delivers it alone.
     */
    private void event(int type, int view, long version)
    {
        EventInfo event = new StdEventInfo(new StdEventId(1), type, view,
            new StdIdFactory().createContentId(_id.getMajor(), _id.getMinor()), version, 0L);
        _listener.update(Arrays.asList(event));
    }

    public void testFlaggedVersionsQueueOthersLeave() throws Exception
    {
        flagged(3, "true");
        event(2, 7, 3);
        // The view, 7, falls outside the range that the listener treats as an inbox view, so
        // nothing is stored.
        assertFalse("a view outside -2..1 is no inbox view", _storage.containsEntryFor(_id));
        event(1, 0, 3);
        // Draining returns the queued versions, here the single flagged version 3.
        assertEquals(Arrays.asList(new VersionedContentId(_id, 3)), _storage.drainQueue());

        event(2, 1, 3);
        flagged(3, "false");
        event(2, 1, 3);
        // The same event again, after the flag reads "false", removes the entry the first one
        // kept.
        assertFalse("a version no longer flagged is taken out", _storage.containsEntryFor(_id));
    }

    public void testMetaDataChangeAndRemoval() throws Exception
    {
        // Version -1 marks a meta data change; for content without an entry the server is never
        // asked, as verified next.
        event(2, 0, -1);
        assertFalse("a meta data change of content not in the inbox is not read", _storage.containsEntryFor(_id));
        verify(_server, never()).getContent(any(ContentId.class));

        flagged(3, "true");
        event(2, 0, 3);
        // A meta data change of content already in the inbox leaves its entry in place.
        event(2, 0, -1);
        assertTrue(_storage.containsEntryFor(_id));
        // Version -2 removes every version, which takes the content's entry out.
        event(0, 0, -2);
        assertFalse("removing all versions empties the queue", _storage.containsEntryFor(_id));

        event(2, 0, 3);
        // A read that throws is handled by removing the entry instead of failing the update.
        when(_server.getContent(new VersionedContentId(_id, 3))).thenThrow(new ContentOperationFailedException("gone"));
        event(2, 0, 3);
        assertFalse("content that can't be read is taken out", _storage.containsEntryFor(_id));
    }
}
