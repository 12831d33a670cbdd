/*
 * Starts a hub for each test and reaches it only over HTTP. A ContentRepositoryHttp on the hub's
 * URL supplies the content service, the legacy service and the id of the 'Article' major, which
 * every content here uses. The tests commit and read back a name, read the hub's status through a
 * proxy at /content-hub-status, count referring content per version flag, and follow version
 * history when a saved autosave draft sits between commits. Callers are passed as null throughout.
 */
package com.dorvavia.service.cm.remote.http;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.ContentHubStatusProvider;
import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.common.ProductVersion;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import no.tornado.brap.client.ServiceProxyFactory;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A client creates, commits and reads back content through the hub, and reads its status.
 */
public class ContentHubServletContextListenerTest extends TestBase
{
    /**
     * Set in setUp from one repository and one HTTP client; the status proxy shares the same
     * client.
     */
    private HubServer _hub;
    private DefaultHttpClient _httpClient;
    private ContentService _contentService;
    private LegacyService _legacy;
    private int _major;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _hub = new HubServer(getTempDir());
        _hub.start();
        _httpClient = new DefaultHttpClient();
        // Every service below goes through this HTTP repository, not through the hub's objects.
        ContentRepositoryHttp repository = new ContentRepositoryHttp(_httpClient, _hub.getContentHubUrl());
        _contentService = repository.getContentService();
        // Cast to LegacyService for the legacy calls in the later tests.
        _legacy = (LegacyService) repository.getLegacyService();
        // Every content in these tests is created on the Article major.
        _major = repository.getMajorService().getMajorByName("Article").getId();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The finally block runs super.tearDown even if stopping the hub throws.
        try {
            _hub.stop();
        } finally {
            super.tearDown();
        }
    }

    public void testCommitAndReadContentOverHttp() throws Exception
    {
        // Passed to both commit and getContent; the read must include content data for the name
        // check.
        ContentTransferFilter all = _contentService.createContentTransferFilter(true, true, true);

        ContentTransferCommand command = _contentService.createNewContent(_major, true, 10, null);
        ContentData data = command.createContentData();
        data.setComponent("dorvavia.Content", "name", "Hello hub");
        command.setContentData(data);
        // Commit returns the transfer with the new real content id, which is then read back.
        ContentTransfer committed = _contentService.commit(command, all, null);

        ContentTransfer read = _contentService.getContent(committed.getRealContentId(), all, null);
        assertEquals("Hello hub", read.getContentData().getComponent("dorvavia.Content", "name"));

        // The status provider is a remote proxy on the same HTTP client.
        ContentHubStatusProvider status = ServiceProxyFactory.createProxy(
            ContentHubStatusProvider.class, _httpClient, _hub.getContentHubUrl() + "/content-hub-status");
        // The hub reports the same product version as ProductVersion.CODE in this build.
        assertEquals(ProductVersion.CODE, status.getProductVersion());
        assertTrue(status.isServing());
    }

    /** The legacy service over HTTP: referring content by version flag; a saved version and no external id. */
    public void testReferringContentAndSavedVersions() throws Exception
    {
        // An empty committed content for the referrer to point to.
        ContentId target = _contentService.commit(_contentService.createNewContent(_major, true, 10, null), null, null)
            .getContentInfo().getContentId();
        ContentTransferCommand create = _contentService.createNewContent(_major, true, 10, null);
        ContentData data = create.createContentData();
        // The referrer's first version holds the reference ref/to pointing at target.
        data.setContentReference("ref", "to", target);
        create.setContentData(data);
        ContentTransfer referrer = _contentService.commit(create, null, null);
        // its next version refers to nothing: only an older version refers
        ContentTransferCommand update = _contentService.createContentTransferUpdateCommand(referrer.getRealContentId(),
            null, false, null);
        update.setContentData(update.createContentData());
        _contentService.commit(update, null, null);
        // LATEST_COMMITTED_VERSION finds no referrer, but UNDEFINED_VERSION also counts the older
        // version that holds the reference.
        assertEquals(0, _legacy.getReferringContentIds(target, VersionedContentId.LATEST_COMMITTED_VERSION, "ref", "to",
            null).length);
        assertEquals(1, _legacy.getReferringContentIds(target, VersionedContentId.UNDEFINED_VERSION, "ref", "to",
            null).length);

        // legacySave of a new content must complete without error; then translateExternalId with a
        // null id and null caller gives null.
        _legacy.legacySave(_contentService.createNewContent(_major, true, 10, null), null, null);
        assertNull(_contentService.translateExternalId(null, null));
    }

    /**
     * A new version of content with a saved version (an autosaved draft) comes after it and keeps
     * it; committed, it is the latest version; removed, the draft is the latest and the first the latest committed.
     */
    public void testNewVersionAfterASavedOneAndItsRemoval() throws Exception
    {
        // The first, committed version.
        RealContentId first = _contentService.commit(_contentService.createNewContent(_major, true, 10, null), null, null)
            .getRealContentId();
        ContentTransferCommand draft = _contentService.createContentTransferUpdateCommand(first, null, false, null);
        ContentData data = draft.createContentData();
        // Marks the saved version as an autosave draft.
        data.setComponent("p.saveTemporary", "isAutoSave", "true");
        draft.setContentData(data);
        // Saved but not committed: the draft is a newer version than first.
        RealContentId draftId = _legacy.legacySave(draft, null, null).getRealContentId();
        // the next edit's new version, made from the committed one, in the draft's second or later
        ContentTransfer next = _legacy.legacySave(_contentService.createContentTransferUpdateCommand(first,
            _contentService.getContent(first, null, null).getContentData(), false, null), null, null);
        // The new version gets a higher commit id than the draft and records the draft as its
        // previous version, although it was built from first's data.
        assertTrue(next.getRealContentId().getCommitId() > draftId.getCommitId());
        assertEquals(draftId, next.getVersionInfo().getPreviousVersion());
        // The draft is kept and still loads with its autosave flag.
        assertEquals("true", _legacy.legacyLoad(draftId, null, null).getContentData()
            .getComponent("p.saveTemporary", "isAutoSave"));

        // Committing the update command from first to next makes next the latest version.
        _contentService.commit(StdContentTransferCommand.createUpdateCommand(first, next.getRealContentId(), null),
            null, null);
        assertEquals(next.getRealContentId(), _legacy.getLatestVersion(first, null));
        // Three versions in the history: first, the draft and next.
        assertEquals(3, _legacy.loadContentHistory(first, null).getVersionInfos().length);
        // Removing next leaves the draft as the latest version, while first stays the latest
        // committed one.
        _contentService.removeContentVersion(next.getRealContentId(), null);
        assertEquals(draftId, _legacy.getLatestVersion(first, null));
        assertEquals(first, _contentService.getContentHistory(first, null).getLatestCommittedId());
    }
}
