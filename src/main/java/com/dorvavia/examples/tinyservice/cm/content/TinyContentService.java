/*
 * A disk-backed content service. It issues transfer commands for creating or updating content and
 * commits them by writing a content history and the content data through the persistent storage.
 * It reads versions back either by real id or by view and time. Commits check locks through the
 * lock service and external ids through the alias map, and each create, update and removal records
 * an event in the changelist transaction log that serves changelists. Views live either in a view
 * service or, with limited view support, as flags on each version info. Saved but uncommitted
 * versions go to the legacy service when one is set.
 */
package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.examples.tinyservice.cm.legacy.TinyLegacyService;
import com.dorvavia.examples.tinyservice.cm.lock.TinyLockService;
import com.dorvavia.examples.tinyservice.cm.view.TinyViewService;
import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.view.ViewEntry;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentInfo;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;
import com.dorvavia.service.cm.standard.view.StdViewEntry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;

/**
 * Constructors that take settings, a directory or a file service must run init before use, because
 * init builds the lock service and, unless limited view support is on, the view service.
 */
public class TinyContentService implements ContentService, Serializable
{
    private static final long serialVersionUID = 6149915800843177897L;

    /**
     * Holds both the content histories (content info plus version infos) and the content data of
     * each real content id.
     */
    protected TinyPersistentStorage persistentStorage;
    /**
     * Maps names in the "externalId" namespace to content ids; commit, updateContentInfo and
     * translateExternalId read and write it.
     */
    protected AliasServiceOnPersistentMap aliasService;
    /**
     * Replaced by a fresh instance each time init runs, so locks are held only in memory for this
     * service's lifetime.
     */
    protected TinyLockService lockService;
    /**
     * Stays null when useInternalLimitedViewSupport is true; every use of it sits behind that
     * flag.
     */
    protected TinyViewService viewService;
    
    /**
     * getEventsSince scans this array as a ring of 16384 slots, starting at eventInPtr.
     */
    protected ContentEvent [] events = new ContentEvent[16384]; 
    /**
     * The ring position where getEventsSince starts and stops its scan; it must stay within 0 and
     * events.length - 1.
     */
    protected int eventInPtr = 0;
    
    protected boolean shouldLogEvents = true;
    protected int eventCount;
    protected int rotateCount = 1000;
    /**
     * Closed by close() only when it is non-null.
     */
    protected PrintWriter eventOutput;

    /**
     * When true, createNewContent and createContentTransferUpdateCommand put a real content id
     * into the command up front, and commit then uses it instead of deriving one.
     */
    protected boolean preAllocateRealContentId = true;

    /**
     * When true, updating unversioned content reuses its current commit id rather than creating a
     * higher one; checkConfiguration then forces unversionedKeepsVersionInfos to false.
     */
    protected boolean unversionedKeepsCommitId = false;
    /**
     * When false, a commit to unversioned content drops the previous version info, so the history
     * holds one entry; getContent by view also reads committed times of unversioned content only
     * when this is true.
     */
    protected boolean unversionedKeepsVersionInfos = false;

    /**
     * Must be set before init, which builds a view service only when this is false; when true,
     * version infos are TinyVersionInfo objects carrying flags for views 0 and 1.
     */
    protected boolean useInternalLimitedViewSupport = false;
    
    /**
     * Passed to the TinyViewService built by init.
     */
    protected boolean createDefaultViews = true;
    
    /**
     * 300 * 1000 = 300000 ms, the expiry of a lock that commit takes for a caller who asks to keep
     * the lock.
     */
    protected long defaultLockExpireTimeoutMillis = 300L * 1000; 

    /**
     * Final, so with the no-argument constructor it stays null for the whole life of the object;
     * close checks for that.
     */
    private final TinyContentTransactionLog contentTransactionLog;

    /**
     * Holds the saved, uncommitted versions; commits, removals and external ids of those go there.
     */
    protected TinyLegacyService legacyService;
    
    /**
     * Builds an empty service: no storage, alias map or transaction log is created, and init is
     * not run.
     */
    public TinyContentService()
    {
        contentTransactionLog = null;
    }

    /**
     * The limited-view flag is copied before init because init decides from it whether to build a
     * view service; storage, the "changelist" log and the "aliases" map all share one directory.
     */
    public TinyContentService(TinyContentSettings settings)
    {
        useInternalLimitedViewSupport = settings.limitedViewSupport;
        persistentStorage = new TinyPersistentStorage(settings.persistentStorageDir);
        contentTransactionLog = new TinyContentTransactionLog(new File(settings.persistentStorageDir), "changelist");
        aliasService = new AliasServiceOnPersistentMap(new File(settings.persistentStorageDir), "aliases");
        init();
    }
    
    public TinyContentService(String persistentStorageDir)
    {
        // Uses default settings for the given directory.
        this(new TinyContentSettings(persistentStorageDir));
    }
        
    /**
     * Content goes through the given file service, while the changelist log and alias map still
     * live under storageDir; limited view support stays false, so init builds a view service.
     */
    public TinyContentService(FileService fileService, String storageDir)
    {
        persistentStorage = new TinyPersistentStorage(fileService);
        contentTransactionLog = new TinyContentTransactionLog(new File(storageDir), "changelist");
        aliasService = new AliasServiceOnPersistentMap(new File(storageDir), "aliases");
        init();
    }

    /**
     * Subclasses or later callers that change the configuration flags must call checkConfiguration
     * again, since it runs only here.
     */
    protected void init()
    {
        lockService = new TinyLockService();
        
        if (!useInternalLimitedViewSupport)
        	viewService = new TinyViewService(this, createDefaultViews);
        
        checkConfiguration();
    }

    /**
     * A null value turns off routing to saved versions; every use of legacyService checks for null
     * first.
     */
    public void setLegacyService(TinyLegacyService legacyService)
    {
        this.legacyService = legacyService;
    }

    public TinyPersistentStorage getPersistentStorage()
    {
        return persistentStorage;
    }

    /**
     * Keeping the commit id and keeping version infos for unversioned content exclude each other,
     * and keeping the commit id wins.
     */
    public void checkConfiguration()
    {
        if (unversionedKeepsCommitId)
            unversionedKeepsVersionInfos = false;
    }

    /**
     * With pre-allocation, a new minor is taken under the major at once and the commit id comes
     * from the current time with 0 as the previous id; for example, a current time of 5000 ms
     * gives commit id 5. Without it the command carries a null id, and commit allocates the minor
     * itself.
     */
    @Override
    public ContentTransferCommand createNewContent(int major,
            boolean versionedData, int versionInfoHistory, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        RealContentId preAllocId = null;
        if (preAllocateRealContentId)
        {
            try
            {
                preAllocId = new StdRealContentId(major, persistentStorage.allocateNewMinor(major), createCommitId(0, System.currentTimeMillis()));
            } catch (IOException e)
            {
                // An IOException from minor allocation surfaces as a 50000 server error and no
                // command is built.
                throw new CMSServerException(50000, "allocateNewMinor failed major="
                        + major, e);
            }
        }

        StdContentTransferCommand ctc = null;
        // The versioned flag picks the command kind, which commit later reads back as command 1 or
        // command 2.
        if (versionedData)
            ctc = StdContentTransferCommand
                    .createNewContentVersionedCommand(major,
                            versionInfoHistory, preAllocId);
        else
            ctc = StdContentTransferCommand
                .createNewContentUnversionedCommand(major,
                        versionInfoHistory, preAllocId);
        return ctc;
    }

    /**
     * Creates under a caller-chosen minor: an existing history for major and minor gives 40902,
     * while an IOException during that read is treated as no history and creation goes on. The
     * minor is then reserved in storage, and the id is always pre-allocated here, whatever
     * preAllocateRealContentId says.
     */
    public ContentTransferCommand createNewContent(int major, int minor,
            boolean versionedData, int versionInfoHistory, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        StdContentId cid = new StdContentId(major, minor);
        try
        {
            StdContentHistory cmd = (StdContentHistory) persistentStorage
                    .readContentHistory(cid);
            if (cmd != null)
                throw new CMSConflictException(40902,
                        "content already exists " + cid);
        } catch (IOException ignore)
        {

        } ;
        try
        {
            // A failed reservation gives 50000 before any command exists.
            persistentStorage.reserveMinor(major, minor);
        } catch (IOException e)
        {
            throw new CMSServerException(50000, "reserveMinor failed " + cid, e);
        }

        // The commit id starts from 0, so it is the current time in seconds.
        RealContentId preAllocId = new StdRealContentId(major, minor, createCommitId(0, System.currentTimeMillis()));
        StdContentTransferCommand ctc = null;
        if (versionedData)
            ctc = StdContentTransferCommand
                    .createNewContentVersionedCommand(major,
                            versionInfoHistory, preAllocId);
        else
            ctc = StdContentTransferCommand
                    .createNewContentUnversionedCommand(major,
                            versionInfoHistory, preAllocId);
        return ctc;
    }

    /**
     * Builds an update command for the latest committed id, which defaults to the id of the
     * supplied data. With pre-allocation, the new id is either the data's own id (unversioned
     * content while unversionedKeepsCommitId is set) or the same major and minor with a commit id
     * above the latest. For example, a latest commit id of 7 with a current time of 5000 ms gives
     * max(5, 8) = 8.
     */
    @Override
    public ContentTransferCommand createContentTransferUpdateCommand(
            RealContentId latestCommittedId, ContentDataRead contentDataRead,
            boolean updateSuppliedContentData, CMSubject caller)
            throws CMSServerException
    {
        // Without either a latest committed id or data there is no version to update from.
        if (latestCommittedId == null && contentDataRead != null)
        {
            latestCommittedId = contentDataRead.getRealContentId();
        }

        RealContentId preAllocId = null;
        if (preAllocateRealContentId)
        {
            boolean maybeKeepVersion = false;
            // The history is read only when keeping commit ids is on and data is supplied, since
            // only then can its versioning change the id chosen.
            if (unversionedKeepsCommitId)
            {
                if (contentDataRead != null)
                {
                    try
                    {
                        StdContentHistory contentHistory = (StdContentHistory) persistentStorage
                                .readContentHistory(contentDataRead
                                        .getRealContentId());
                        // Unversioned content is the only case in which the existing id may be
                        // reused.
                        maybeKeepVersion = !contentHistory.isVersionedContent();
                    } catch (IOException ioe)
                    {
                        // A failed history read fails the whole call with 50000.
                        throw new CMSServerException(50000, "read ContentInfo "
                                + contentDataRead.getRealContentId() + " failed", ioe);
                    }
                }
            }

            if (maybeKeepVersion && unversionedKeepsCommitId)
            {
                preAllocId = contentDataRead.getRealContentId(); 
            }
            else
            {
                preAllocId = new StdRealContentId(latestCommittedId.getMajor(), 
                    latestCommittedId.getMinor(), createCommitId(latestCommittedId.getCommitId(), System.currentTimeMillis()));
            }
        }

        // Extract if we should move the ContentData so no copy is done.
        StdContentData cd = null;
        // The caller's object is reused only when allowed and already a StdContentData; otherwise
        // a new StdContentData is filled from it, so later changes to the command leave the
        // caller's object alone. Null data leaves cd null, and commit then carries the previous
        // version's data forward.
        if (updateSuppliedContentData && contentDataRead != null
                && contentDataRead instanceof StdContentData)
            cd = (StdContentData) contentDataRead;
        else if (contentDataRead != null)
        {
            cd = new StdContentData(contentDataRead.getRealContentId());
            cd.copy(contentDataRead);
        }

        ContentTransferCommand ctc = StdContentTransferCommand
                .createUpdateCommand(latestCommittedId, preAllocId, cd);
        return ctc;
    }

    @Override
    public ContentTransferFilter createContentTransferFilter(
            boolean includeContentInfo, boolean includeVersionInfo,
            boolean includeContentData)
    {
        // Each flag controls one part of the transfer that getContent and commit return.
        return new StdContentTransferFilter(includeContentInfo,
                includeVersionInfo, includeContentData);
    }

    /**
     * Resolves a content id to the newest version that is on the view and committed no later than
     * viewTime. A viewTime of -1 means now, and a negative viewId accepts every version. A missing
     * history or no matching version gives a 40400 transfer with commit id 0 and no parts, not an
     * exception.
     */
    @Override
    public ContentTransfer getContent(ContentId contentId, int viewId,
            long viewTime, ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException
    {
        try
        {
            if (viewTime == -1)
                viewTime = System.currentTimeMillis();
            
            int status = 20000;
            StdContentTransfer ct;
            // The history is read by content id only; a null result means the content does not
            // exist.
            StdContentHistory cmd = (StdContentHistory) persistentStorage
                    .readContentHistory(contentId);
            if (cmd == null)
                status = 40400;
            if (status == 20000)
            {
            	if (viewTime == -1)
            		viewTime = System.currentTimeMillis();
                VersionInfo[] vmd = cmd.getVersionInfos();
                if (vmd != null)
                {
                    // Version infos are walked from the last index down, so the newest match wins.
                    // For example, with commit times 100, 200 and 300 and a viewTime of 250, the
                    // version at 300 is skipped and the one at 200 is returned if it is on the
                    // view.
                    for (int i = vmd.length - 1; i >= 0; i--)
                    {
                        if (isOnView(vmd[i], viewId, caller))
                        {
                        	long contentTime = 0;
                        	// Unversioned content keeps contentTime at 0 unless its version infos
                        	// are kept, so any view time accepts it.
                        	if (cmd.isVersionedContent())
                        		contentTime = vmd[i].getCommittedTime();
                        	else if (unversionedKeepsVersionInfos)
                        		contentTime = vmd[i].getCommittedTime();
                        		
                        	if (contentTime <= viewTime)
                        		return getContent(vmd[i].getRealContentId(),
                        				filter, caller);
                        }
                    }
                }
                // Reached when the history has no version infos or none passes both the view and
                // time tests.
                status = 40400;
            }
            // A 40400 transfer still carries the major and minor so callers can tell which content
            // was missing.
            ct = new StdContentTransfer(new StdRealContentId(
                    contentId.getMajor(), contentId.getMinor(), 0L), null, null,
                    null, status);
            return ct;
        } catch (IOException e)
        {
            // Storage IOExceptions become 50000 server errors.
            throw new CMSServerException(50000, e);
        }
    }

    @Override
    public ContentTransfer getContent(RealContentId contentId,
            ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException
    {
        // A null filter includes content info, version info and data.
        return getContent(contentId, caller,
                filter == null ? true : filter.getIncludeContentInfo(),
                filter == null ? true : filter.getIncludeVersionInfo(),
                filter == null ? true : filter.getIncludeContentData());
    }

    /**
     * Loads one real version, each part only when asked. For unversioned content, any requested id
     * is redirected to the last version info, and an empty version list gives 40400. Missing data
     * that was asked for also gives 40400.
     */
    public ContentTransfer getContent(RealContentId contentId,
            CMSubject caller, boolean includeContentInfo,
            boolean includeVersionInfo, boolean includeContentData)
            throws CMSServerException
    {
        try
        {
            int status = 20000;
            StdContentData cd = null;
            StdVersionInfo versionInfo = null;

            StdContentHistory cmd = null;
            
            // The history is found through the real id's major and minor, whichever commit id it
            // carries.
            cmd = (StdContentHistory) persistentStorage
                    .readContentHistory(contentId);
            
            if (cmd == null)
            {
                status = 40400;
            }
            else
            {
                if (!cmd.isVersionedContent())
                {
                    // As unversioned we should return the latests version
                    // as the data as contentId was the first version.
                    VersionInfo[] vmd = cmd.getVersionInfos();
                    if (vmd.length == 0)
                        status = 40400;
                    else
                        contentId = vmd[vmd.length - 1].getRealContentId();
                }
            }
            // Data is read only when asked for and only while the status is still 20000, so a
            // missing history never reaches this read.
            if (status == 20000 && includeContentData)
            {
                cd = (StdContentData) persistentStorage.readContent(contentId);
                if (cd == null)
                    status = 40400;
            }
            // The version info is looked up by the commit id of the possibly redirected id.
            if (status == 20000 && includeVersionInfo)
                versionInfo = (StdVersionInfo) cmd.getVersionInfo(contentId
                        .getCommitId());

            // The returned id is the redirected one, so for unversioned content it can differ from
            // the one asked for.
            StdContentTransfer ct = new StdContentTransfer(contentId,
                    includeContentInfo ? cmd : null, versionInfo, cd, status);
            return ct;
        } catch (IOException e)
        {
            throw new CMSServerException(50000, e);
        }
    }

	/**
	 * A version counts as existing exactly when its content data can be read from storage.
	 */
	public boolean contentVersionExists(RealContentId realContentId,
			CMSubject caller) throws CMSServerException
	{
		try
		{			
			return persistentStorage.readContent(realContentId) != null;
		}
		catch (IOException e)
		{
			throw new CMSServerException(50000, e);
		}		
	}

	/**
	 * Content exists when its history can be read, whether or not it has any version.
	 */
	public boolean contentExists(ContentId contentId, CMSubject caller)
	throws CMSServerException
	{
		try
		{			
	    	ContentInfo cmd = persistentStorage.readContentHistory(contentId);
	    	return (cmd != null);
		}
		catch (IOException e)
		{
			throw new CMSServerException(50000, e);
		}
	}

	/**
	 * Missing content comes back from getContent as a 40400 transfer rather than null, so its
	 * status is checked.
	 */
	public boolean contentExists(ContentId contentId, int viewId, long viewTime,
			CMSubject caller) throws CMSServerException
	{
    	// The null filter includes every part, so the data is read as well.
    	if (getContent(contentId, viewId, viewTime, null, caller).getStatusCode() == 20000)
    		return true;
    	
    	return false;
	}

    /**
     * A command whose pre-allocated id is a saved version held by the legacy service is committed
     * there as a one-element batch. Every other command is committed here at the current server
     * time, and a null filter includes every part.
     */
    @Override
    public ContentTransfer commit(ContentTransferCommand cmd,
            ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        if (legacyService != null && legacyService.isSaved(cmd.getPreAllocatedId()))
            return legacyService.batchCommit(new ContentTransferCommand[] { cmd }, filter, caller)[0];
        return commit(cmd, caller, System.currentTimeMillis(),
                filter != null ? filter.getIncludeContentInfo() : true,
                filter != null ? filter.getIncludeVersionInfo() : true,
                filter != null ? filter.getIncludeContentData() : true);
    }
        
    /**
     * Commits command 3 as an update and commands 1 and 2 as versioned and unversioned creation;
     * any other command returns null. Both paths write the history before the data, then the
     * alias, then the changelist events. A storage IOException anywhere becomes 50000, and writes
     * made before it stay in place.
     */
    public ContentTransfer commit(ContentTransferCommand cmd, CMSubject caller,
            long serverTime, boolean includeContentInfo,
            boolean includeVersionInfo, boolean includeContentData)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        try
        {	
            // Command 3 is an update.
            if (cmd.getCommand() == 3)
            {
                // The version the update starts from; the history, the lock target and the new
                // commit id are all derived from it.
                RealContentId previousVersionId = cmd.getLatestCommittedId();
                
                if (previousVersionId == null)
                {
                    // With no latest committed id, the command's data is wrapped in a new
                    // StdContentData and its real content id is taken as the previous version.
                    ContentData cd = new StdContentData(cmd.getContentData());
                    if (cd != null)
                        previousVersionId = cd.getRealContentId();
                    else
                        previousVersionId = cmd.getPreAllocatedId();
                    
                    // Without any previous id there is nothing to update, so this fails with 40400
                    // before anything is read or written.
                    if (previousVersionId == null)
                        throw new CMSNotFoundException(40400, "Update without original content in " + cmd);

                    // The wrapped data is written back to the command so that the data stored
                    // below is that same object.
                    cmd.setContentData(cd);
                }
                
                // The history is read through the previous version's major and minor.
                StdContentHistory oldInfo = (StdContentHistory) persistentStorage
                        .readContentHistory(previousVersionId);
                // The content id that locks, aliases and views use.
                StdContentId cid = new StdContentId(oldInfo.getContentId());
                boolean isVersioned = oldInfo.isVersionedContent();

                // First check the lock.
                LockInfo lockInfo = null;
                // A CMSApplicationException from getLock leaves lockInfo null, so the update goes
                // on as if the content were unlocked.
                try
                {
                    lockInfo = lockService.getLock(cid, caller);
                } catch (CMSApplicationException cmsapp)
                {

                } ;

                boolean hasLock = false;
                // An expired lock is treated as no lock; an unexpired lock held by anyone but the
                // caller fails with 40902 before any write.
                if (lockInfo != null && !lockService.hasExpired(lockInfo))
                {
                    hasLock = lockService.holdsLock(lockInfo, caller);
                    if (!hasLock)
                    {
                        throw new CMSConflictException(40902,
                                "Other than caller " + caller
                                        + " has lock for " + cid);
                    }
                }

                // Now check the commit order.
                if (!hasLock
                        && oldInfo.getLatestCommittedId().compareTo(
                                cmd.getLatestCommittedId()) > 0)
                    throw new CMSConflictException(40901,
                            "Caller " + caller
                            + " is updating from"
                            + " version older"
                            + " than latest without" 
                            + " lock, latestCommitted="
                            + oldInfo.getLatestCommittedId()
                            + " sourceVersion="
                            + cmd.getLatestCommittedId() + " cid="
                            + oldInfo.getContentId());
                
                // An external id that is already mapped gives 40900 before anything is written,
                // unless it is the one this content has.
                if (cmd.isExternalIdSet() && cmd.getExternalId() != null && !cmd.getExternalId().equals(oldInfo.getExternalId())
                        && aliasService.get("externalId", cmd.getExternalId()) != null)
                    throw new CMSConflictException(40900);

                // A caller who wants to keep a lock but holds none gets a new one with the default
                // expiry; a failure to lock is ignored and the commit goes on unlocked.
                if (cmd.getKeepLock() && !hasLock)
                {
                    try
                    {
                        lockService.lock(new ContentId[]
                        { cid }, defaultLockExpireTimeoutMillis, caller);
                    } catch (Exception e)
                    {
                    }
                } ;

                // Comes from createNewContent or createContentTransferUpdateCommand when
                // pre-allocation was on.
                StdRealContentId rid = (StdRealContentId) cmd
                        .getPreAllocatedId();
                // With no pre-allocated id, unversionedKeepsCommitId reuses the previous commit
                // id of unversioned content. Otherwise a fresh id above it is created.
                if (rid == null)
                {
                    rid = new StdRealContentId(
                            previousVersionId.getMajor(), previousVersionId
                	                    .getMinor(), 
                	                    unversionedKeepsCommitId && !isVersioned ? previousVersionId.getCommitId() : createCommitId(previousVersionId.getCommitId(), serverTime));
                }                
                // The commit id is narrowed to int for the version number, and the previous
                // version is recorded as this version's predecessor.
                StdVersionInfo versionInfo = new StdVersionInfo(rid,
                        (int) rid.getCommitId(), serverTime,
                        caller != null ? caller.getPrincipal() : null,
                        previousVersionId);

                // The wrap has to come before addViews, because addViewsInternal casts to
                // TinyVersionInfo.
                if (useInternalLimitedViewSupport)
                	versionInfo = new TinyVersionInfo(versionInfo);
                
                // Views are added before anything is written, so an exception from the view
                // service leaves history and data unchanged.
                addViews(versionInfo, cmd.getViewIds(), serverTime, caller);
                
                // Fields the command sets replace the old ones, the creator and creation time are
                // kept, and rid becomes the latest committed id.
                StdContentInfo stdContentInfo =
                        new StdContentInfo(cid, isVersioned,
                                cmd.isExternalIdSet() ? cmd.getExternalId()
                                        : oldInfo.getExternalId(),
                                oldInfo.getCreatedBy(), oldInfo
                                        .getCreationTime(),
                                cmd.isAclIdSet() ? cmd.getAclId() : oldInfo
                                        .getAclId(),
                                cmd.isSecurityIdSet() ? cmd.getSecurityId()
                                        : oldInfo.getSecurityId(), rid);

                oldInfo.setContentInfo(stdContentInfo);

                // If the content was unversioned we should remove older commitids.
                if (!isVersioned)
                {
                    // When unversionedKeepsCommitId reused the id, for example commit id 8 staying
                    // 8, the old info for 8 is removed and the new info for 8 is added in its
                    // place.
                    if (!unversionedKeepsVersionInfos)
                        oldInfo.removeVersionInfo(previousVersionId.getCommitId());
                }
                oldInfo.addVersionInfo(versionInfo);
                // The history is stored before the data, so a failed data write leaves a history
                // that names rid.
                persistentStorage.writeContentHistory(oldInfo);
                
                StdContentData newContent = (StdContentData) cmd.getContentData();
                // A command without data carries the previous version's data forward under the new
                // id.
                if (newContent == null)
                {
                    newContent = (StdContentData) persistentStorage.readContent(previousVersionId);
                }
                
                newContent.setContentId(rid);                
                persistentStorage.writeContent(newContent);

                // removeOtherVersions.
                if (!isVersioned)
                {
                    // Runs only for unversioned content, after the new data is stored.
                    persistentStorage.removeOtherVersions(rid, previousVersionId);   
                }

                // An external id mapped to another content gave 40900 above.
                if (cmd.isExternalIdSet() && cmd.getExternalId() != null)
                {
                    // Binds the external id to the content id, not to the version.
                    aliasService.set("externalId", cmd.getExternalId(), cid);
                }                
                // The transfer is built before the lock is released.
                StdContentTransfer ct = new StdContentTransfer(rid,
                        includeContentInfo? oldInfo : null,
                        includeVersionInfo ? versionInfo : null,
                        includeContentData ? newContent : null, 20000);

                // Only a lock the caller held when the commit began is released here; a lock taken
                // above for keepLock stays in place. Unlock failures are ignored.
                if (!cmd.getKeepLock() && hasLock)
                {
                    try
                    {
                        lockService.unlock(new ContentId[]
                        { cid }, caller);
                    } catch (CMSSecurityException cmssec)
                    {
                    } catch (CMSApplicationException cmsapp)
                    {
                    }
                }

                // Logging comes last, so failed commits record no event.
                logUpdateContent(rid, caller, serverTime, isVersioned, cmd.getViewIds());
                
                return ct;
            }
            else
            {
                // Create: command 2 is unversioned, command 1 is versioned.
                boolean isVersioned = false;
                // Any command other than 1 or 2 returns null without writing anything.
                if (cmd.getCommand() == 2)
                    isVersioned = false;
                else if (cmd.getCommand() == 1)
                    isVersioned = true;
                else
                    return null;

                // An external id that is already mapped gives 40900 before anything is stored.
                if (cmd.isExternalIdSet() && cmd.getExternalId() != null
                        && aliasService.get("externalId", cmd.getExternalId()) != null)
                    throw new CMSConflictException(40900);

                // Without a pre-allocated id, the minor is allocated now and the commit id is the
                // server time in seconds.
                StdRealContentId rid = (StdRealContentId) cmd.getPreAllocatedId();
                if (rid == null)
                    rid = new StdRealContentId(cmd.getMajor(), persistentStorage
                                .allocateNewMinor(cmd.getMajor()), createCommitId(0, serverTime));

                StdContentId cid = new StdContentId(rid);

                // Locking failures are ignored, as in the update path.
                if (cmd.getKeepLock())
                {
                    try
                    {
                        lockService.lock(new ContentId[] 
                        { cid }, defaultLockExpireTimeoutMillis, caller);
                    } catch (Exception e)
                    {
                    }
                }

                // A first version has no predecessor.
                StdVersionInfo versionInfo = new StdVersionInfo(rid,
                                (int) rid.getCommitId(), serverTime,
                                caller != null ? caller.getPrincipal() : null,
                                        null);
                
                if (useInternalLimitedViewSupport)
                	versionInfo = new TinyVersionInfo(versionInfo);

                addViews(versionInfo, cmd.getViewIds(), serverTime, caller);
                
                // The caller's principal and the server time become the creator and creation time.
                StdContentInfo stdContentInfo = new StdContentInfo(cid,
                        isVersioned, cmd.getExternalId(),
                        caller != null ? caller.getPrincipal() : null,
                        serverTime, cmd.getAclId(), cmd.getSecurityId(), rid);

                StdContentHistory contentHistory;
                
                // The history type follows the view mode so that the cast in isOnView holds for
                // its version infos.
                if (useInternalLimitedViewSupport)
                	contentHistory = new TinyContentHistory(stdContentInfo, 
                			new TinyVersionInfo [] {(TinyVersionInfo) versionInfo});
                else
                	contentHistory = new StdContentHistory(stdContentInfo,
                			new StdVersionInfo []{versionInfo});
                
                persistentStorage.writeContentHistory(contentHistory);

                StdContentData newContent = (StdContentData) cmd
                        .getContentData();
                              
                // Content committed without data still gets an empty data record under rid, so
                // contentVersionExists holds for it.
                if (newContent != null)
                	newContent.setContentId(rid);
                else
                    newContent = new StdContentData(rid);
                
                persistentStorage.writeContent(newContent);

                // Written after history and data; the check above already ruled out a name that is
                // in use.
                if (cmd.isExternalIdSet() && cmd.getExternalId() != null)
                {
                    aliasService.set("externalId", cmd.getExternalId(), cid);
                }
                
                ContentTransfer ct = new StdContentTransfer(rid,
                        includeContentInfo ? contentHistory : null,
                        includeVersionInfo ? versionInfo : null,
                        includeContentData ? newContent : null, 20000);

                // One event for each view id in the command.
                logCreateContent(rid, caller, serverTime, isVersioned, cmd.getViewIds());
                				
                return ct;
            }
        } catch (IOException e)
        {
            throw new CMSServerException(50000, e);
        }
    }

    /**
     * A change of the content info alone (external id, ACL, security parent) to the latest committed
     * version rid, as the legacy service gets it: stored in the content's history as commit stores it,
     * with its change event (an update of no version on every view, which makes clients read the content
     * info again), and no new version.
     */
    public synchronized ContentTransfer updateContentInfo(RealContentId rid, ContentTransferCommand cmd)
            throws CMSServerException, CMSConflictException
    {
        // Reads the history through rid's major and minor and rewrites it in place, holding this
        // service's monitor while it does.
        try
        {
            StdContentHistory history = (StdContentHistory) persistentStorage.readContentHistory(rid);
            // Only a changed external id is checked against the alias map and then mapped;
            // resending the current one leaves the map as it is.
            if (cmd.isExternalIdSet() && cmd.getExternalId() != null && !cmd.getExternalId().equals(history.getExternalId()))
            {
                if (aliasService.get("externalId", cmd.getExternalId()) != null)
                    throw new CMSConflictException(40900);
                aliasService.set("externalId", cmd.getExternalId(), history.getContentId());
            }
            history.setContentInfo(new StdContentInfo(history.getContentId(), history.isVersionedContent(),
                    cmd.isExternalIdSet() ? cmd.getExternalId() : history.getExternalId(), history.getCreatedBy(),
                    history.getCreationTime(), cmd.isAclIdSet() ? cmd.getAclId() : history.getAclId(),
                    cmd.isSecurityIdSet() ? cmd.getSecurityId() : history.getSecurityId(), rid));
            persistentStorage.writeContentHistory(history);
            // The event uses -1 as its commit id, as removal of a whole content does.
            contentTransactionLog.recordEvent(new StdRealContentId(rid, -1L), 1, -2);
            // Returns the version info for rid's commit id with no content data.
            return new StdContentTransfer(rid, history, history.getVersionInfo(rid.getCommitId()), null, 20000);
        } catch (IOException e)
        {
            throw new CMSServerException(50000, e);
        }
    }

    /**
     * Returns the server time in seconds, narrowed to int, or previousCommitId + 1 if that is not
     * higher, so commit ids of one content always rise. For example, 5000 ms with a previous id of
     * 3 gives 5, and with a previous id of 7 gives 8. A non-positive server time is replaced by
     * the current time.
     */
    protected synchronized long createCommitId(long previousCommitId, long serverTime)
    {
        if (serverTime <= 0)
            serverTime = System.currentTimeMillis();
        long v = (int) (serverTime / 1000L);
        if (v <= previousCommitId)
            v = previousCommitId + 1;        
        return v;
    }

    /**
     * The version info must already be a TinyVersionInfo when internal view support is on.
     */
    protected void addViews(VersionInfo versionInfo, int [] viewIds, long viewTime, CMSubject caller) 
		throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
    	if (useInternalLimitedViewSupport)
    		addViewsInternal((TinyVersionInfo) versionInfo, viewIds);
    	else
    		addViewsToViewService(versionInfo, viewIds, viewTime, caller);
    }
    
    /**
     * Sets a flag for each listed view on the version info; a null array sets nothing and other
     * view ids are passed over.
     */
    protected void addViewsInternal(TinyVersionInfo versionInfo, int [] viewIds)
    {
        // Only views 0 and 1 are supported internally.
        for (int i = 0; viewIds != null && i < viewIds.length; i++)
        {
            if (viewIds[i] == 0)
                versionInfo.setOnView(0, true);
            if (viewIds[i] == 1)
                versionInfo.setOnView(1, true);
        }    	
    }
    
    /**
     * Adds one entry per view with the version's real id, the view time and the caller's
     * principal; viewIds must be non-null here.
     */
    protected void addViewsToViewService(VersionInfo versionInfo, int [] viewIds, long viewTime, CMSubject caller) 
		throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        ViewEntry ve = new StdViewEntry(versionInfo.getRealContentId(), viewTime, caller != null ? caller.getPrincipal() : null);
        for (int i = 0; i < viewIds.length; i++)
            viewService.addToView(viewIds[i], new ViewEntry []{ve}, caller);
    }
    
    /**
     * A negative view id matches every version, in both view modes.
     */
    protected boolean isOnView(VersionInfo versionInfo, int viewId, CMSubject caller)
    {
    	if (useInternalLimitedViewSupport) {
            return viewId < 0 || ((TinyVersionInfo) versionInfo).isOnView(viewId);
        }

        return viewId < 0 || viewService.existsVersionOnView(viewId, versionInfo.getRealContentId(), caller);
    }

    /**
     * Needs a lock on the content, checked with a null subject rather than the caller. Each
     * version's data is deleted and logged in history order, then the history is deleted and
     * logged and its aliases are dropped. The removed ids come back in that same order, and a
     * missing history gives 40400 only after the lock check.
     */
    @Override
    public RealContentId [] removeContent(ContentId contentId, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        try
        {
            LockInfo info = lockService.getLock(contentId, null);
            if (!lockService.holdsLock(info, null))
                throw new CMSConflictException(40902, "no lock for "
                        + contentId);

            Vector v = new Vector();

            StdContentHistory cmd = (StdContentHistory) persistentStorage
                    .readContentHistory(contentId);
            if (cmd == null)
                throw new CMSNotFoundException(40400, "no such content "
                        + contentId);

            VersionInfo[] vmd = cmd.getVersionInfos();
            for (int i = 0; i < vmd.length; i++)
            {
                RealContentId vid = vmd[i].getRealContentId();
                v.add(vid);
                persistentStorage.removeContentDataVersion(vid);
                logRemoveVersion(vid, caller);
            }
            persistentStorage.removeContentHistory(contentId);
            logRemoveContent(contentId, caller);
            aliasService.unregisterAliasesForId(contentId);
            return (RealContentId[]) v.toArray(new RealContentId[0]);
        } catch (IOException e)
        {
            throw new CMSServerException(50000, e);
        }
    }

    /**
     * Needs a held lock. The history is rewritten without the version before its data is deleted.
     * A saved version needs none: the legacy service drops it.
     */
    @Override
    public void removeContentVersion(RealContentId rid, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        // A saved version the legacy service dropped needs no lock and writes no event here.
        if (legacyService != null && legacyService.removeSaved(rid))
            return;
        try
        {
            LockInfo info = lockService.getLock(rid, null);
            if (!lockService.holdsLock(info, null))
                throw new CMSConflictException(40902, "no lock for " + rid);

            // The removal event is recorded before the history is read, so it is logged even if a
            // later step fails.
            logRemoveVersion(rid, caller);
            StdContentHistory cmd = (StdContentHistory) persistentStorage
                    .readContentHistory(rid);
            cmd.removeVersionInfo(rid.getCommitId());
            VersionInfo[] left = cmd.getVersionInfos();
            // without its latest committed version, the latest one left is the latest committed
            if (rid.equals(cmd.getLatestCommittedId()) && left.length > 0)
                cmd.setContentInfo(new StdContentInfo(cmd.getContentId(), cmd.isVersionedContent(), cmd.getExternalId(),
                        cmd.getCreatedBy(), cmd.getCreationTime(), cmd.getAclId(), cmd.getSecurityId(),
                        left[left.length - 1].getRealContentId()));
            persistentStorage.writeContentHistory(cmd);
            persistentStorage.removeContentDataVersion(rid);
        } catch (IOException e)
        {
            throw new CMSServerException(50000, e);
        }
    }

    /**
     * A saved version's external id wins over the committed alias map.
     */
    @Override
    public ContentId translateExternalId(String externalId, CMSubject caller)
            throws CMSServerException
    {
        ContentId saved = legacyService != null ? legacyService.translateSavedExternalId(externalId) : null;
        return saved != null ? saved : aliasService.get("externalId", externalId);
    }
    
    @Override
    public ContentHistory getContentHistory(ContentId id, CMSubject caller)
            throws CMSServerException, CMSSecurityException
    {
        try
        {
            // Returns null for unknown content, as storage gives it.
            ContentHistory cmd = persistentStorage.readContentHistory(id);
            return cmd;
        } catch (IOException e)
        {
            throw new CMSServerException(50000, e);
        }
    }
    
    /**
     * Records one event of type 2 per view id; viewIds must be non-null.
     */
    protected void logCreateContent(RealContentId rid, CMSubject caller, long commitedTime, boolean isVersioned, int[] viewIds)
    {
        for (int view : viewIds) { 
            contentTransactionLog.recordEvent(rid, 2, view);
        }
    }
    
    /**
     * Updates are recorded with the same event type as creations, one per view.
     */
    protected void logUpdateContent(RealContentId rid, CMSubject caller, long commitedTime, boolean isVersioned, int[] viewIds)
    {
        for (int view : viewIds) { 
            contentTransactionLog.recordEvent(rid, 2, view);
        }
    }

    protected void logRemoveContent(ContentId vid, CMSubject caller)
    {
        // A content-wide removal uses commit id -1 and view -2.
        contentTransactionLog.recordEvent(new StdRealContentId(vid, -1L), 0, -2);
    }

    protected void logRemoveVersion(RealContentId cid, CMSubject caller)
    {
        // Records the removal of one version with its real id.
        contentTransactionLog.recordEvent(cid, 0, -2);
    }
    
    /**
     * Scans the ring from eventInPtr for the first event committed at or after timeStamp[0], then
     * collects from it until the scan returns to eventInPtr. timeStamp is read and written: its
     * first element is set to the last collected event's time, so the next call starts from there.
     * It returns null when no event qualifies, and it holds both this service's monitor and the
     * array's.
     */
    public synchronized ContentEvent [] getEventsSince(long [] timeStamp)
    {
        synchronized(events)
        {
            int index = eventInPtr;
            for (int i = 0; i < events.length; i++)
            {
                if (index >= events.length)
                    index = 0;
                if (events[index] != null)
                {
                    if (events[index].commitedTime >= timeStamp[0])
                    {
                        Vector resVec = new Vector();
                        ContentEvent e = null;
                        do
                        {
                            e = events[index];
                            resVec.add(e);
                            index++;
                            if (index >= events.length)
                                index = 0;
                        }
                        while(index != eventInPtr);
                            
                        if (e != null)
                        {
                            timeStamp[0] = e.commitedTime;
                            return 
                            	(ContentEvent []) resVec.toArray(new ContentEvent [] {});
                        }
                        return null;
                    }
                }
                index++;
            }            
        }
        
        return null;
    }

    /**
     * The lock service that commits and removes check; the repository serves the same one.
     */
    public TinyLockService getLockService()
    {
        return lockService;
    }

    /**
     * Closes event output, transaction log and alias map, each only if present; exceptions are
     * printed and not thrown, and one failure skips the closes after it.
     */
    public void close()
    {
        try
        {
            if (eventOutput != null)
                eventOutput.close();

            if (contentTransactionLog != null) {
                contentTransactionLog.close();
            }

            if (aliasService != null) {
                aliasService.close();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	public ChangelistResult getChangelist(EventId eventId, int bucketSize, boolean forceEventLogUpdate, CMSubject subject)
			throws CMSNotFoundException 
	{
		// Persisting queued events first makes the changelist include events recorded since the
		// last store.
		if (forceEventLogUpdate) {
		    contentTransactionLog.persistQueuedEvents();
		}
		// A missing event id surfaces as CMSNotFoundException.
		return contentTransactionLog.getChangelist(eventId, bucketSize);
	}

	public ChangelistMetadata getChangelistMetadata()
		throws CMSServerException 
	{
		return contentTransactionLog.getChangelistMetadata();
	}
	
	public long getServerTimestamp() throws CMSServerException {
	    // Milliseconds from the local clock, the same time base commit uses.
	    return System.currentTimeMillis();
	}
	
	/**
	 * Records one external event and stores it at once.
	 */
	public void recordEvent(EventInfo eventInfo) {
	    contentTransactionLog.recordEvent(new StdRealContentId(
	        eventInfo.getContentId(), eventInfo.getVersion()),
	        eventInfo.getEventType(),
	        eventInfo.getView());
	    contentTransactionLog.storeRecordedEvents();
	}
	
	/**
	 * Records every event and then stores once, so the whole batch is stored together; an empty
	 * array still triggers the store.
	 */
	public void recordEvents(EventInfo[] eventInfos) {
	    for (EventInfo eventInfo : eventInfos) {
	        contentTransactionLog.recordEvent(new StdRealContentId(
	            eventInfo.getContentId(), eventInfo.getVersion()),
	            eventInfo.getEventType(),
	            eventInfo.getView());    
	    }
	    contentTransactionLog.storeRecordedEvents();
	}

}
