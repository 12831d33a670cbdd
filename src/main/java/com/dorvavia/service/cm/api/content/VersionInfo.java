package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * Metadata of one committed version of a content.
 */
public interface VersionInfo extends Serializable
{
    RealContentId getRealContentId();

    int getVersion();

    long getCommittedTime();

    String getCommittedBy();

    RealContentId getPreviousVersion();
}
