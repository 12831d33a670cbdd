/*
 * Wraps the cache operations of ContentServiceCaching in a single retry. A runtime exception from
 * the superclass call goes to ioExceptionCaught. For storage or I/O failures, that method logs,
 * rebuilds the persistent caches through clearPersistentCaches and returns true, so the same super
 * call runs once more. Any other runtime exception is rethrown unchanged, and a failure during the
 * retry propagates to the caller. If the repair itself fails with an IOException, a
 * CMSStorageException is thrown instead.
 */
package com.dorvavia.service.cm.basic.content;

import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.standard.storage.CMSStorageException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentServiceCachingIOSafe extends ContentServiceCaching
{
    private static final Logger LOG = LogUtil.getLog(ContentServiceCachingIOSafe.class);

    public ContentServiceCachingIOSafe(ContentService contentService,
            int contentMemorySize, long contentMemoryTimeout, int lookupMemorySize,
            long lookupMemoryTimeout, int externalIdMemorySize,
            long externalIdMemoryTimeout, File dir, int maxPersistentVersions,
            boolean preAllocIds) throws IOException
    {
        super(contentService, contentMemorySize, contentMemoryTimeout,
                lookupMemorySize, lookupMemoryTimeout, externalIdMemorySize,
                externalIdMemoryTimeout, dir, maxPersistentVersions, preAllocIds);
    }

    /**
     * Runs the cached lookup. On a storage or I/O runtime failure the persistent caches are
     * rebuilt and the identical call is made a second time, with no further catch around it.
     */
    public ContentTransfer getContent(ContentId cid, int viewId, long viewTime,
            ContentTransferFilter filter, CMSubject subject) throws CMSSecurityException
    {
        try
        {
            return super.getContent(cid, viewId, viewTime, filter, subject);
        }
        catch (RuntimeException re)
        {
            if (ioExceptionCaught(re))
            {
                return super.getContent(cid, viewId, viewTime, filter, subject);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Applies the same single retry as the view-based overload, keyed by an exact RealContentId
     * instead of an id, view and time.
     */
    public ContentTransfer getContent(RealContentId rcid,
            ContentTransferFilter filter, CMSubject subject) throws CMSSecurityException
    {
        try
        {
            return super.getContent(rcid, filter, subject);
        }
        catch (RuntimeException re)
        {
            if (ioExceptionCaught(re))
            {
                return super.getContent(rcid, filter, subject);
            }
            else
            {
                return null;
            }
        }
    }
    
    /**
     * A retry after cache repair re-runs the whole superclass translation against the rebuilt
     * persistent caches.
     */
    @Override
    public ContentId translateExternalId(String externalId, CMSubject subject) throws CMSSecurityException {
    	try
        {
    		return super.translateExternalId(externalId, subject);

        }
        catch (RuntimeException re)
        {
            if (ioExceptionCaught(re))
            {
                return super.translateExternalId(externalId, subject);

            }
            else
            {
                return null;
            }
        }
    }
    
    /**
     * The declared IOException passes through untouched; only runtime storage failures trigger the
     * clear-and-retry.
     */
    public void sync() throws IOException {
    	try
        {
    		super.sync();

        }
        catch (RuntimeException re)
        {
            if (ioExceptionCaught(re))
            {
                super.sync();
            }
            
        }
    }
    
    /**
     * The cache mutators from here on return nothing, so after a repair the retry simply reapplies
     * the same change to the rebuilt persistent caches.
     */
    public void addContentVersionToCache(ContentTransfer ct) {
    	try
        {
    		super.addContentVersionToCache(ct);

        }
        catch (RuntimeException re)
        {
            if (ioExceptionCaught(re))
            {
                super.addContentVersionToCache(ct);
            }
        }
    }
    
    public void clearMutableInformation(CMSubject subject) 
    {
    	try
        {
    		super.clearMutableInformation(subject);

        }
        catch (RuntimeException re)
        {
            if (ioExceptionCaught(re))
            {
                super.clearMutableInformation(subject);

            }
        }
    }
    
    public void removeContentFromCache(ContentId cid, ContentInfo cInfo)
	{
    	try
        {
    		super.removeContentFromCache(cid, cInfo);

        }
        catch (RuntimeException re)
        {
            if (ioExceptionCaught(re))
            {
                super.removeContentFromCache(cid, cInfo);

            }
        }
    }

	@Override
	public void updateLookupCache(RealContentId rcid, Integer viewId,
			int statusCode) {
		try	{
    		super.updateLookupCache(rcid, viewId, statusCode);

        }
        catch (RuntimeException re)	{
            if (ioExceptionCaught(re))	{
                super.updateLookupCache(rcid, viewId, statusCode);
            }
        }
	}

	@Override
	public void contentGone(ContentId contentId) {
		try	{
			super.contentGone(contentId);
        }
        catch (RuntimeException re) {
            if (ioExceptionCaught(re))	{
                super.contentGone(contentId);
            }
        }
	}

	@Override
	public void removeFromLookupCache(ContentId id) {
		try	{
    		super.removeFromLookupCache(id);

        }
        catch (RuntimeException re)	{
            if (ioExceptionCaught(re))	{
                super.removeFromLookupCache(id);
            }
        }
	}

	@Override
	public void removeFromExternalIdCache(String externalId) {
		try	{
    		super.removeFromExternalIdCache(externalId);

        }
        catch (RuntimeException re)	{
            if (ioExceptionCaught(re))	{
                super.removeFromExternalIdCache(externalId);
            }
        }
	}
    
    /**
     * CMSStorageException and RuntimeIOException count as I/O faults: the persistent caches are
     * rebuilt before it returns true. Anything else is rethrown, so callers never retry it.
     * CMSStorageException must be unchecked, since callers without a throws clause invoke this
     * method.
     */
    protected boolean ioExceptionCaught(RuntimeException re)
    		throws CMSStorageException
	{
    	try {
    		if (re instanceof CMSStorageException ||
    				re instanceof RuntimeIOException) {
	           	LOG.log(Level.WARNING, "An IO error was detected. Clearing persistent content" +
	           			" caches before trying again.", re);
	    		// This must complete before returning true, otherwise the caller's retry would
	    		// meet the same damaged persistent data.
	    		clearPersistentCaches();
	           	LOG.warning("Content persistent caches cleared (retrying)");
	    		return true;
	    	} else {
	    		throw re;
	    	}
	    } catch (IOException ioe) {
	    	// Wrapping the checked IOException keeps the unchecked signature callers rely on; the
	    	// cause recorded is the repair failure, not the first error.
	    	throw new CMSStorageException("Unable to repair persistent storage", ioe);
	    }    	
    }


}
