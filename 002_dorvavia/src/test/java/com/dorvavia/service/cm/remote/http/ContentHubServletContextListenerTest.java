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
 * HUB-1: a client creates, commits and reads back content through the hub, and reads its status.
 */
public class ContentHubServletContextListenerTest extends TestBase
{
    public void testCommitAndReadContentOverHttp() throws Exception
    {
        HubServer hub = new HubServer(getTempDir());
        hub.start();
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            ContentRepositoryHttp repository = new ContentRepositoryHttp(httpClient, hub.getContentHubUrl());
            ContentService contentService = repository.getContentService();
            ContentTransferFilter all = contentService.createContentTransferFilter(true, true, true);

            int major = repository.getMajorService().getMajorByName("Article").getId();
            ContentTransferCommand command = contentService.createNewContent(major, true, 10, null);
            ContentData data = command.createContentData();
            data.setComponent("dorvavia.Content", "name", "Hello hub");
            command.setContentData(data);
            ContentTransfer committed = contentService.commit(command, all, null);

            ContentTransfer read = contentService.getContent(committed.getRealContentId(), all, null);
            assertEquals("Hello hub", read.getContentData().getComponent("dorvavia.Content", "name"));

            ContentHubStatusProvider status = (ContentHubStatusProvider) ServiceProxyFactory.createProxy(
                ContentHubStatusProvider.class, httpClient, hub.getContentHubUrl() + "/content-hub-status");
            assertEquals(ProductVersion.CODE, status.getProductVersion());
            assertTrue(status.isServing());
        } finally {
            hub.stop();
        }
    }

    /** The legacy service over HTTP: referring content by version flag; a saved version and no external id. */
    public void testReferringContentAndSavedVersions() throws Exception
    {
        HubServer hub = new HubServer(getTempDir());
        hub.start();
        try {
            ContentRepositoryHttp repository = new ContentRepositoryHttp(new DefaultHttpClient(), hub.getContentHubUrl());
            ContentService contentService = repository.getContentService();
            LegacyService legacy = (LegacyService) repository.getLegacyService();
            int major = repository.getMajorService().getMajorByName("Article").getId();
            ContentId target = contentService.commit(contentService.createNewContent(major, true, 10, null), null, null)
                .getContentInfo().getContentId();
            ContentTransferCommand create = contentService.createNewContent(major, true, 10, null);
            ContentData data = create.createContentData();
            data.setContentReference("ref", "to", target);
            create.setContentData(data);
            ContentTransfer referrer = contentService.commit(create, null, null);
            // its next version refers to nothing: only an older version refers
            ContentTransferCommand update = contentService.createContentTransferUpdateCommand(referrer.getRealContentId(),
                null, false, null);
            update.setContentData(update.createContentData());
            contentService.commit(update, null, null);
            assertEquals(0, legacy.getReferringContentIds(target, VersionedContentId.LATEST_COMMITTED_VERSION, "ref", "to",
                null).length);
            assertEquals(1, legacy.getReferringContentIds(target, VersionedContentId.UNDEFINED_VERSION, "ref", "to",
                null).length);

            legacy.legacySave(contentService.createNewContent(major, true, 10, null), null, null);
            assertNull(contentService.translateExternalId(null, null));
        } finally {
            hub.stop();
        }
    }

    /**
     * GUI-10, GUI-8: a new version of content with a saved version (an autosaved draft) comes after it and keeps
     * it; committed, it is the latest version; removed, the draft is the latest and the first the latest committed.
     */
    public void testNewVersionAfterASavedOneAndItsRemoval() throws Exception
    {
        HubServer hub = new HubServer(getTempDir());
        hub.start();
        try {
            ContentRepositoryHttp repository = new ContentRepositoryHttp(new DefaultHttpClient(), hub.getContentHubUrl());
            ContentService contentService = repository.getContentService();
            LegacyService legacy = (LegacyService) repository.getLegacyService();
            int major = repository.getMajorService().getMajorByName("Article").getId();
            RealContentId first = contentService.commit(contentService.createNewContent(major, true, 10, null), null, null)
                .getRealContentId();
            ContentTransferCommand draft = contentService.createContentTransferUpdateCommand(first, null, false, null);
            ContentData data = draft.createContentData();
            data.setComponent("p.saveTemporary", "isAutoSave", "true");
            draft.setContentData(data);
            RealContentId draftId = legacy.legacySave(draft, null, null).getRealContentId();
            // the next edit's new version, made from the committed one, in the draft's second or later
            ContentTransfer next = legacy.legacySave(contentService.createContentTransferUpdateCommand(first,
                contentService.getContent(first, null, null).getContentData(), false, null), null, null);
            assertTrue(next.getRealContentId().getCommitId() > draftId.getCommitId());
            assertEquals(draftId, next.getVersionInfo().getPreviousVersion());
            assertEquals("true", legacy.legacyLoad(draftId, null, null).getContentData()
                .getComponent("p.saveTemporary", "isAutoSave"));

            contentService.commit(StdContentTransferCommand.createUpdateCommand(first, next.getRealContentId(), null),
                null, null);
            assertEquals(next.getRealContentId(), legacy.getLatestVersion(first, null));
            assertEquals(3, legacy.loadContentHistory(first, null).getVersionInfos().length);
            contentService.removeContentVersion(next.getRealContentId(), null);
            assertEquals(draftId, legacy.getLatestVersion(first, null));
            assertEquals(first, contentService.getContentHistory(first, null).getLatestCommittedId());
        } finally {
            hub.stop();
        }
    }
}
