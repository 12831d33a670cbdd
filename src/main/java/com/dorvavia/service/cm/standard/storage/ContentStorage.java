/*
 * Contract for a content store keyed by ContentId for whole content and by RealContentId for a
 * single version. It loads content info, version info, content data and transfer objects, and
 * stores either separate parts or a whole ContentTransfer. It also deletes content or one version
 * and offers sync, close and a pair of stored-item counts. Every operation except getStatistics
 * may throw CMSServerException or CMSStorageException.
 */
package com.dorvavia.service.cm.standard.storage;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.VersionInfo;

public interface ContentStorage
{
    public ContentInfo loadContentInfo(ContentId contentId)
    throws CMSServerException, CMSStorageException;

    public VersionInfo loadVersionInfo(RealContentId rcId)
    throws CMSServerException, CMSStorageException;
    
    public ContentDataRead loadContentData(RealContentId rcId)
    throws CMSServerException, CMSStorageException;

    public ContentTransfer loadContentTransfer(RealContentId rcId)
    throws CMSServerException, CMSStorageException;

    /**
     * Takes metadata, version info and data as separate arguments, unlike the ContentTransfer
     * overload below.
     */
    public void store(RealContentId rcId, ContentInfo contentInfoImpl, VersionInfo versionInfo, ContentDataRead contentData, int expectedVersionNo)
    throws CMSServerException, CMSStorageException;

    public void store(ContentTransfer ct)
    throws CMSServerException, CMSStorageException;

    public void deleteContent(ContentId contentId)
    throws CMSServerException, CMSStorageException;

    public void deleteVersion(RealContentId rcId)
    throws CMSServerException, CMSStorageException;

    public void sync()
    throws CMSServerException, CMSStorageException;

    public void close()
    throws CMSServerException, CMSStorageException;

    /**
     * Counts reported by getStatistics, one for stored content data and one for stored content
     * metadata.
     */
    public interface Statistics
    {
        public int getNumberOfStoredContentDatas();

        public int getNumberOfStoredContentMetaDatas();
    }

    public ContentStorage.Statistics getStatistics();
}
