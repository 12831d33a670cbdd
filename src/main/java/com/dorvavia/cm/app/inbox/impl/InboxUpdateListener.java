/*
 * Keeps SystemInboxStorage in step with content changes. contentUpdated handles one committed id,
 * and update handles a batch of change events. A content version is queued when it can be read and
 * InboxFlags.showInInbox accepts it. It is deleted from storage when it is rejected, cannot be
 * read, or its read fails with ContentOperationFailedException.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.inbox.InboxFlags;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListener;
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.content.ContentUpdateManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InboxUpdateListener implements ContentUpdateManager, ChangeListUpdateListener {
    private static final Logger LOG = LogUtil.getLog();

    private final SystemInboxStorage systemInboxStorage;
    private final CmClient cmClient;
    private final InboxFlags inboxFlags;
    /**
     * Builds RealContentId values from event ids and versions for conversion to
     * VersionedContentId.
     */
    private final StdIdFactory idFactory = new StdIdFactory();

    public InboxUpdateListener(SystemInboxStorage systemInboxStorage, CmClient cmClient) {
        this(systemInboxStorage, cmClient, new InboxFlags());
    }

    /**
     * Package-private so a different InboxFlags can be supplied; the public constructor uses a new
     * default one.
     */
    InboxUpdateListener(SystemInboxStorage systemInboxStorage, CmClient cmClient,
            InboxFlags inboxFlags) {
        this.systemInboxStorage = systemInboxStorage;
        this.cmClient = cmClient;
        this.inboxFlags = inboxFlags;
    }

    @Override
    public void contentUpdated(RealContentId cid) {

        // The commit id is used as the version of the stored entry.
        ContentId contentId = new ContentId(cid.getContentId().getMajor(), cid.getContentId().getMinor());
        VersionedContentId versionedContentId = new VersionedContentId(contentId, (int)cid.getCommitId());

        try {
            if (isInboxContent(ServiceUtil.convertRealContentId(cid))) {
                systemInboxStorage.addQueue(versionedContentId);
            } else {
                systemInboxStorage.deleteContentId(versionedContentId);
            }
        } catch (ContentOperationFailedException e) {
            systemInboxStorage.deleteContentId(versionedContentId);
        }
    }

    @Override
    public void update(List<EventInfo> events) {
        // Each event is handled on its own: any exception is logged and the loop moves on, so one
        // bad event does not stop the rest.
        for (EventInfo eventInfo: events) {
            try {
                updateFromEventInfo(eventInfo);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Unexpected exception during update.", e);
            }
        }
    }

    private void updateFromEventInfo(EventInfo eventInfo) {
        // Events outside the accepted views are ignored entirely.
        if (!isInboxView(eventInfo)) {
            return;
        }

        ContentId cid = new ContentId(eventInfo.getContentId().getMajor(), eventInfo.getContentId().getMinor());
        RealContentId realId = null;

        // Type 0 deletes, types 1 and 2 re-evaluate the version, and any other type is ignored.
        switch (eventInfo.getEventType()) {
        case 0:
            // Version -2 removes every stored version of the content
            if (eventInfo.getVersion() == -2L) {
                systemInboxStorage.deleteContentIdAllVersions(cid);
            } else {
                realId = idFactory.createRealContentId(eventInfo.getContentId(), eventInfo.getVersion());
                systemInboxStorage.deleteContentId(ServiceUtil.convertRealContentId(realId));
            }
            break;
        case 1:
        case 2:
            realId = idFactory.createRealContentId(eventInfo.getContentId(), eventInfo.getVersion());
            try {
                // A metadata change has a negative version, which isInboxContent always rejects.
                // Content already in storage is therefore queued directly, instead of falling
                // through to deletion.
                if (isMetaDataChange(eventInfo) && systemInboxStorage.containsEntryFor(cid)) {
                    systemInboxStorage.addQueue(ServiceUtil.convertRealContentId(realId));
                } else if (isInboxContent(ServiceUtil.convertRealContentId(realId))) {
                    systemInboxStorage.addQueue(ServiceUtil.convertRealContentId(realId));
                } else {
                    systemInboxStorage.deleteContentId(ServiceUtil.convertRealContentId(realId));
                }
            } catch (ContentOperationFailedException e) {
                // As in contentUpdated, a failed content operation deletes this version's entry.
                systemInboxStorage.deleteContentId(ServiceUtil.convertRealContentId(realId));
            }
            break;
        default:
            break;
        }
    }

    private boolean isInboxView(EventInfo eventInfo) {
        // Only views -2 through 1 are accepted.
        switch (eventInfo.getView()) {
            case -2:
            case -1:
            case 0:
            case 1:
                return true;

            default:
                return false;
        }
    }

    private boolean isMetaDataChange(EventInfo eventInfo) {
        return eventInfo.getVersion() < 0;
    }

    private boolean isInboxContent(VersionedContentId cid) throws ContentOperationFailedException {
        // Negative versions are rejected without reading the content.
        if (cid.getVersion() < 0) {
            return false;
        }
        try {
            ContentRead content = cmClient.getCMServer().getContent(cid);

            // The inbox flags on the loaded content alone decide membership.
            if (!inboxFlags.showInInbox(content)) {
                return false;
            }

            return true;

        } catch (ContentOperationFailedException e) {
            throw e;
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Failed to get Content: " + cid, e);

            return false;
        }
    }
}
