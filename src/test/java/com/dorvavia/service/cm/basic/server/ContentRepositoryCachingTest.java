/*
 * Builds a client repository stack over a TinyContentRepository kept under the test's temp dir. A
 * mocked ServiceControl always reports connected, and reads go through the cache-timing repository
 * at the top of the stack. Writes go straight to the tiny repository's content service and bypass
 * the stack, so the cached view changes only when forceCacheUpdate on the caching repository is
 * called. A third test stores two versions in a memory LRU storage directly, to check that a
 * version stored without content info still answers with the content info stored earlier.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.cm.client.CmClientImplBase;
import com.dorvavia.cm.client.ContentCacheSettings;
import com.dorvavia.cm.client.DiskCacheSettings;
import com.dorvavia.cm.client.RepositoryStack;
import com.dorvavia.cm.client.TimerSettings;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.basic.storage.ContentStorageMemoryLRU;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.service.cm.standard.management.ManagementServiceNoop;
import com.dorvavia.test.common.TestBase;

import org.mockito.Mockito;

import java.io.File;

/**
 * The client's repository stack (timing, caching, timing) over a TinyContentRepository serves
 * reads from its cache until the changelist reports a change.
 */
public class ContentRepositoryCachingTest extends TestBase
{
    /**
     * One subject, passed as the caller to every read, write and cache update.
     */
    private final CMSubject caller = new StdCMSubject("alice", "", "test");

    private TinyContentRepository tiny;
    private RepositoryStack stack;
    private ContentRepository cached;

    @Override
    protected void setUp() throws Exception
    {
        File dir = getTempDir();
        ServiceControl connected = Mockito.mock(ServiceControl.class);
        // Always answers true to isConnected; the stack gets it as its service control.
        Mockito.when(connected.isConnected()).thenReturn(true);
        tiny = new TinyContentRepository(new File(dir, "hub").getAbsolutePath());
        tiny.setManagementService(new ManagementServiceNoop());
        // Default settings apart from the disk cache, which gets two directories under the temp
        // dir.
        stack = CmClientImplBase.setupContentRepositoryStack(tiny, "test",
                connected, 1, new ContentCacheSettings(),
                new DiskCacheSettings(new File(dir, "cache"), new File(dir, "files")),
                new TimerSettings(), new TimerSettings());
        // Top of the stack; every read in these tests goes through it.
        cached = stack.getCacheTimingRepository();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The caching repository is closed before the tiny repository under it.
        stack.getContentCachingRepository().close();
        tiny.close();
        super.tearDown();
    }

    public void testReadServedFromCacheUntilChangeEvent() throws Exception
    {
        ContentService direct = tiny.getContentService();
        RealContentId v1 = commit(direct, null, "first");
        ContentId id = v1.getContentId();
        // forceCacheUpdate makes the caching layer take in the changes made so far; the first read
        // then returns 'first'.
        stack.getContentCachingRepository().forceCacheUpdate(caller);
        assertEquals("first", read(id).getContentData().getComponent("text", "title"));

        RealContentId v2 = commit(direct, v1, "second");
        // v2 was committed past the stack, so the cached 'first' is still served.
        assertEquals("first", read(id).getContentData().getComponent("text", "title"));

        // After the update the change is seen: both the new title and v2's real content id.
        stack.getContentCachingRepository().forceCacheUpdate(caller);
        assertEquals("second", read(id).getContentData().getComponent("text", "title"));
        assertEquals(v2, read(id).getRealContentId());
    }

    public void testRemovalEventDropsCachedContent() throws Exception
    {
        ContentService direct = tiny.getContentService();
        ContentId id = commit(direct, null, "first").getContentId();
        stack.getContentCachingRepository().forceCacheUpdate(caller);
        assertEquals(StatusCode.OK, read(id).getStatusCode());

        // Removed directly, so the cache still answers OK until it is updated.
        direct.removeContent(id, caller);
        assertEquals(StatusCode.OK, read(id).getStatusCode());

        stack.getContentCachingRepository().forceCacheUpdate(caller);
        // After the update the removal is seen, and the read gives a not-found status.
        assertTrue(StatusCode.isNotFoundException(read(id).getStatusCode()));
    }

    public void testMemoryStorageKeepsContentInfoWhenAVersionComesWithoutIt() throws Exception
    {
        ContentService direct = tiny.getContentService();
        RealContentId v1 = commit(direct, null, "first");
        RealContentId v2 = commit(direct, v1, "second");
        ContentTransfer first = direct.getContent(v1, StdContentTransferFilter.ALL_FILTER, caller);
        ContentTransfer second = direct.getContent(v2, StdContentTransferFilter.ALL_FILTER, caller);

        ContentStorageMemoryLRU memory = new ContentStorageMemoryLRU(10);
        memory.store(first);
        // v2 is stored with null content info, so the storage must keep what it had from v1's
        // transfer.
        memory.store(v2, null, second.getVersionInfo(), second.getContentData(), StatusCode.OK);
        // Content info is kept per content id, so v1's content id still gives the info stored with
        // the first transfer.
        assertEquals(first.getContentInfo(), memory.loadContentInfo(v1.getContentId()));
        // v2's transfer comes back with that same content info filled in.
        assertEquals(first.getContentInfo(), memory.loadContentTransfer(v2).getContentInfo());
    }

    private RealContentId commit(ContentService cs, RealContentId previous, String title) throws Exception
    {
        // With no previous version a new content is created; otherwise it makes an update command
        // from the previous version.
        ContentTransferCommand cmd = previous == null ? cs.createNewContent(3, true, 10, caller)
                : cs.createContentTransferUpdateCommand(previous, null, false, caller);
        cmd.addToView(1);
        ContentData data = cmd.createContentData();
        data.setComponent("text", "title", title);
        cmd.setContentData(data);
        // Returns the committed version's real id, which the tests compare against later reads.
        return cs.commit(cmd, null, caller).getRealContentId();
    }

    private ContentTransfer read(ContentId id) throws Exception
    {
        // Reads by content id rather than real content id, so which version answers depends on
        // what the cache has seen.
        return cached.getContentService().getContent(id, 1, -1, StdContentTransferFilter.ALL_FILTER, caller);
    }
}
