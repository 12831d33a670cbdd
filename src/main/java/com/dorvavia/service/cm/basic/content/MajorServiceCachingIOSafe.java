/*
 * Adds a single retry to MajorServiceCaching's public operations. A runtime exception goes to
 * handleRuntimeException, which for RuntimeIOException rebuilds the persistent major cache and
 * lets the same super call run again. Other runtime exceptions, CMSStorageException included, are
 * rethrown, and a failure during the retry reaches the caller. Because a miss in getMajorInfo or
 * getMajorByName reaches this class's getHandledMajors, that inner call may already have retried
 * before the outer one does.
 */
package com.dorvavia.service.cm.basic.content;

import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.standard.storage.CMSStorageException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MajorServiceCachingIOSafe extends MajorServiceCaching
{
    private static final Logger LOG = LogUtil.getLog();
    
    public MajorServiceCachingIOSafe(MajorService majorService,
            File contentCacheRootDir)
            throws IOException
    {
        super(majorService, contentCacheRootDir);
    }
    

    public void flush()
    {
        try
        {
            super.flush();
        }
        catch (RuntimeException re)
        {
            // No boolean is needed here: the handler either returns after clearing the cache or
            // throws, so reaching the next line means a retry is due.
            handleRuntimeException(re);
            
            super.flush();
        }
        
    }

    public MajorInfo[] getHandledMajors() throws CMSServerException
    {
        try
        {
            return super.getHandledMajors();
        }
        catch (RuntimeException re)
        {
            handleRuntimeException(re);
            
            return super.getHandledMajors();
        }
    }

    public MajorInfo getMajorByName(String name) throws CMSServerException
    {
        try
        {
            return super.getMajorByName(name);
        }
        catch (RuntimeException re)
        {
            handleRuntimeException(re);
            
            return super.getMajorByName(name);
        }
    }

    public MajorInfo getMajorInfo(int major) throws CMSServerException
    {
        try
        {
            return super.getMajorInfo(major);
        }
        catch (RuntimeException re)
        {
            handleRuntimeException(re);
            
            return super.getMajorInfo(major);
        }
    }

    public void sync() throws IOException
    {
        try
        {
            super.sync();
        }
        catch (RuntimeException re)
        {
            handleRuntimeException(re);
            
            super.sync();
        }
    }
    
    /**
     * Only RuntimeIOException is treated as repairable, unlike the content-service variant, which
     * also accepts CMSStorageException. An IOException from the rebuild becomes an unchecked
     * CMSStorageException.
     */
    protected void handleRuntimeException(RuntimeException re)
            throws CMSStorageException
    {
        try
        {
            if (re instanceof RuntimeIOException)
            {
                LOG.log(
                        Level.WARNING,
                        "An IO error was detected. Clearing persistent major info cache before trying again.",
                        re);
            
                clearPersistentCache();

                LOG.warning("Major info persistent cache cleared (retrying)");
            }
            else
            {
                throw re;
            }
        }
        catch (IOException ioe)
        {
            throw new CMSStorageException("Unable to repair persistent storage",
                    ioe);
        }
    }

}
