package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * One content version as fetched or committed, with the parts the filter asked for and a status
 * code (see StatusCode).
 */
public interface ContentTransfer extends Serializable
{
    RealContentId getRealContentId();

    int getStatusCode();

    ContentInfo getContentInfo();

    VersionInfo getVersionInfo();

    ContentDataRead getContentData();
}
