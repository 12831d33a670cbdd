/*
 * Declares read-only getters for a content's version-independent metadata; being Serializable, it
 * can travel between client and server.
 */
package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * Version independent metadata of a content.
 */
public interface ContentInfo extends Serializable
{
    ContentId getContentId();

    boolean isVersionedContent();

    String getExternalId();

    String getCreatedBy();

    long getCreationTime();

    ContentId getSecurityId();

    ContentId getAclId();

    /**
     * Unlike the other ids here, this is a RealContentId, so it also pins a commit id.
     */
    RealContentId getLatestCommittedId();
}
