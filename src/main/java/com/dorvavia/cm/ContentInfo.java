package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

/**
 * Meta data about a content.
 */
@PublicApi
public interface ContentInfo
{
    /**
     * Get the content id for the content.
     *
     * @return Content id of history
     */
    ContentId getContentId();

    /**
     * Returns true if the content can be versioned. Otherwise it can't.
     *
     *  @return true if the content can be versioned
     */
    boolean isVersionedContent();


    /**
     * Get the external id if any. If no external id is set UNDEFINED_EXTERNALID
     * is returned.
     *
     * @return the external id if any
     */
    String getExternalId();

    /**
     * The user that created the content.
     * @return the id of the creating user
     */
    UserId getCreatedBy();

    /**
     * The creating time of the content.
     * @return the creation time of the content
     */
    long getCreationTime();

    /**
     * The latest committed version is a version with a number greater or equal
     * to zero that is the highest committed version.
     * @return the latest committed version
     */
    int getLatestCommittedVersion();

    ContentId getSecurityParentId();

    AclId getAclId();
}
