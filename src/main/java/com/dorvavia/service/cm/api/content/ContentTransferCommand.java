package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * What to commit: a new content (command 1 versioned, 2 unversioned) or an update (3) of the
 * latest committed version, with its data and metadata changes.
 */
public interface ContentTransferCommand extends Serializable
{
    int getCommand();

    int getMajor();

    int[] getViewIds();

    void addToView(int viewId);

    boolean getKeepLock();

    void setKeepLock(boolean keepLock);

    String getExternalId();

    void setExternalId(String externalId);

    boolean isExternalIdSet();

    ContentId getAclId();

    void setAclId(ContentId aclId);

    boolean isAclIdSet();

    ContentId getSecurityId();

    void setSecurityId(ContentId securityId);

    boolean isSecurityIdSet();

    ContentDataRead getContentData();

    void setContentData(ContentDataRead data);

    /** A new empty data object that can be set on this command. */
    ContentData createContentData();

    /** A modifiable copy of this command's data. */
    ContentData copyContentData();

    RealContentId getPreAllocatedId();

    void setPreAllocatedId(RealContentId preAllocatedId);

    /** Null for a create command. */
    RealContentId getLatestCommittedId();

    int getMaxVersionInfoHistoryHint();
}
