/*
 * A ContentStorage that keeps nothing. Store and delete calls only log their arguments at FINE,
 * and every load returns null, so callers see all content as absent. sync and close do nothing,
 * and getStatistics returns null.
 */
package com.dorvavia.service.cm.basic.storage;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.storage.ContentStorage;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentStorageDevNull implements ContentStorage {
    private static final Logger LOG = Logger.getLogger(ContentStorageDevNull.class.getName());

    @Override
    public void store(ContentTransfer contentTransfer) {
        // Unpacks the transfer into the five-argument store so both paths log the same way.
        store(
                contentTransfer.getRealContentId(),
                contentTransfer.getContentInfo(),
                contentTransfer.getVersionInfo(),
                contentTransfer.getContentData(),
                contentTransfer.getStatusCode()
                );
    }

    @Override
    public void store(RealContentId rcid, ContentInfo ci, VersionInfo vi, ContentDataRead cdr, int sc)
    throws CMSServerException
    {
        // Checks the level first, so the argument array and boxed status are built only when FINE
        // logging is on.
        if( LOG.isLoggable( Level.FINE ) ) {
            LOG.log( Level.FINE, "storing", new Object[] { rcid, ci, vi, cdr, new Integer(sc) });
        }
    }

    @Override
    public ContentTransfer loadContentTransfer(RealContentId rcid) throws CMSServerException
    {
        if( LOG.isLoggable( Level.FINE ) ) {
            LOG.log( Level.FINE, "loading", new Object[] { rcid });
        }
        // null is the same answer an empty storage gives for unknown content.
        return null;
    }

    @Override
    public ContentInfo loadContentInfo(ContentId cid) throws CMSServerException
    {
        if( LOG.isLoggable( Level.FINE ) ) {
            LOG.log( Level.FINE, "loading", new Object[] { cid });
        }
        return null;
    }

    @Override
    public VersionInfo loadVersionInfo(RealContentId rcid) throws CMSServerException
    {
        if( LOG.isLoggable( Level.FINE ) ) {
            LOG.log( Level.FINE, "loading", new Object[] { rcid });
        }
        return null;
    }

    @Override
    public ContentDataRead loadContentData(RealContentId rcid) throws CMSServerException
    {
        if( LOG.isLoggable( Level.FINE ) ) {
            LOG.log( Level.FINE, "loading", new Object[] { rcid });
        }
        return null;
    }

    /**
     * Nothing is buffered, so there is nothing to flush or release.
     */
    @Override
    public void sync()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public Statistics getStatistics()
    {
        // Callers must handle a null statistics object from this storage.
        return null;
    }

    /**
     * @see ContentStorage#deleteContent
     */
    @Override
    public void deleteContent( ContentId cid ) throws CMSServerException
    {
        // Unlike the store and load methods, there is no isLoggable check here, so the argument
        // array is built on every call; the logger still drops the record below FINE.
        LOG.log( Level.FINE, "deleting", new Object[] { cid });
    }

    @Override
    public void deleteVersion(RealContentId rcid) throws CMSServerException
    {
        LOG.log( Level.FINE, "deleting", new Object[] { rcid });
    }

}
