/*
 * Wraps a content repository's content, legacy, lock, major and workflow services for the client
 * side and keeps a per-subject cache of wrapped content objects in a ContentStorage. The
 * constructor caches services, builds the transfer filters and registers the object as a
 * change-list listener. initHandledMajors must run next: it loads the major ids, the major name
 * map and the major config transfers that later lookups read. Reads go through the cache and
 * refresh it by content age or versioning. Writes take or reuse a lock around a legacy save and
 * then put the wrapped result in the cache. Service-unavailable errors are mostly turned into
 * not-found or conflict exceptions carrying the codes 40420 and 40920.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.client.ServerRuntimeException;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListener;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListenerManager;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowService;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.user.server.Caller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base that serves ContentImpl objects to the client layer and receives change-list
 * events. Its update method refreshes major configs when they change on the server.
 */
public abstract class ClientCMServerServiceWrapperBase implements ClientContentContainer, ChangeListUpdateListener {
    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Minor id of the root department
     */
    protected static final int ROOT_DEPARTMENT_MINOR = 0;
    
    /**
     * Upper bound, in milliseconds, on how old the data of a cached versioned content may be
     * before getContentSub re-fetches it. refreshUncommittedContent refreshes only when the age is
     * strictly greater: an age of 6000 triggers a refresh, while an age of exactly 5000 does not.
     */
    private static final long MAX_UNCOMMITTED_DATA_AGE = 5000; // 5 seconds
    
    /**
     * Repository used for creating and saving content
     * and for other services.
     */
    final ContentRepository repository;

    /**
     * Cached majorService for the repository
     */
    private MajorService majorService;
    
    /**
     * Cacched contentService for the repository
     */
    private ContentService contentService;
    
    /**
     * Cacched legacyService for the repository
     */
    private LegacyService legacyService;
    
    /**
     * Cacched lockService for the repository
     */
    private LockService lockService;
    
    /**
     * Cacched workflowService for the repository
     */
    private WorkflowService workflowService;
    
    /**
     * Filter that fetches nothing
     */
    protected ContentTransferFilter getNothingFilter;

    /**
     * Filter that fetches the whole object: data, info and version info
     */
    protected ContentTransferFilter contentTransferFilter;

    /**
     * Filter that fetches only content info and version info
     */
    protected ContentTransferFilter noDataTransferFilter;

    /**
     * Filter that fetches only content info
     */
    protected ContentTransferFilter contentInfoFilter;
    
    /**
     * Created in initHandledMajors from the handled majors and stays null until then.
     * wrapContentTransfer needs it, so content cannot be wrapped before initialization.
     */
    private ContentObjectWrapper contentWrapper;

    /**
     * Per-subject cache of ContentImpl objects keyed by real content id. Almost every read, save,
     * flush and remove in this class goes through it, and it also tracks which entries are dirty.
     */
    private ContentStorage contentStorage;
    
    /**
     * The result from getting majorConfig as a ContentTransfer for every major
     * indexed by Integer(majorId).
     */
    protected Map<Integer, ContentTransfer> majorConfigs;
    
    /**
     * Handled major name indexed by Integer(major id)
     */
    protected Map<Integer, String> majorNameById;
    
    /**
     * International userData major id
     */
    public int userDataMajorId;

    /**
     * International inputtemplate major id
     */
    protected int inputtemplateMajorId;

    /**
     * International "Department" major id
     */
    protected int departmentMajorId;
    
    /**
     * International inputtemplate ContentReference to the motherOfAllInputtemplates
     */
    protected ContentId motherOfAllInputtemplates;

    /**
     * International content id for the root departments
     */
    protected com.dorvavia.cm.ContentId rootDepartmentId;

    /**
     * Number of version infos requested when creating content
     */
    private static final int NUMBER_OF_VERSION_INFOS = 0;
    
    /**
     * Everything set up here comes from the repository passed in. majorService is not set here, so
     * warmContentCacheWithMajorConfig and the major lookups must wait until initHandledMajors has
     * run.
     */
    public ClientCMServerServiceWrapperBase(ContentRepository repository) {
        this.repository = repository;
        contentStorage = new ContentStorage();

        // The content service is fetched once here because the four transfer filters below are
        // built from it. The getters further down fetch fresh service instances from the
        // repository on each call instead.
        contentService = repository.getContentService();
        legacyService = (LegacyService) repository.getLegacyService();
        lockService = repository.getLockService();
        workflowService = (WorkflowService) repository.getWorkflowService();

        contentTransferFilter = contentService.createContentTransferFilter(true, true, true);

        noDataTransferFilter = contentService.createContentTransferFilter(true, true, false);

        contentInfoFilter = contentService.createContentTransferFilter(true, false, false);

        getNothingFilter = contentService.createContentTransferFilter(false, false, false);

        ManagementService managementService = repository.getManagementService();
        
        // Registration happens only when the management service also manages change-list
        // listeners. If it does not, update is never called, and major config changes stay unseen
        // until the object is rebuilt.
        if (managementService instanceof ChangeListUpdateListenerManager) {
            ((ChangeListUpdateListenerManager) managementService)
            .addChangeListUpdateListener(this, 0);
        }
    }
    
    /**
     * Fetches the major configs of all handled majors so that they get
     * cached by the content service.
     */
    public void warmContentCacheWithMajorConfig()
        throws CMSServerException 
    {
        
        // Reads majorService, which initHandledMajors sets, so calling this first fails. The map
        // returned below is thrown away; the fetch is done only to make the content service cache
        // each major config.
        MajorInfo[] majorInfos = majorService.getHandledMajors(); 
        
        getMajorConfingsByMajorIdMap(majorInfos);
    }

    /**
     * Must be called once after construction and before any content or major-config access. It
     * fills majorService, the three well-known major ids, majorNameById, majorConfigs,
     * contentWrapper and motherOfAllInputtemplates.
     */
    public void initHandledMajors() throws CMSServerException {
        majorService = repository.getMajorService();
        MajorInfo[] majorInfos = majorService.getHandledMajors();

        // Each lookup chains getId onto the result. The repository must therefore define majors
        // with these exact names, "UserData", "Department" and "InputTemplate".
        userDataMajorId = majorService.getMajorByName("UserData").getId();
        departmentMajorId = majorService.getMajorByName("Department").getId();
        inputtemplateMajorId = majorService.getMajorByName("InputTemplate").getId();
        // The root department is the content with the Department major and minor 0.
        rootDepartmentId = new com.dorvavia.cm.ContentId(departmentMajorId, ROOT_DEPARTMENT_MINOR);

        // Filled through a local map and published only once complete, as an unmodifiable view, so
        // no reader of the field ever sees a half-filled map.
        Map<Integer, String> majorNameById = new HashMap<Integer, String>();
        
        for (MajorInfo majorInfo : majorInfos) {
            majorNameById.put(new Integer(majorInfo.getId()), majorInfo.getName());
        }
        
        this.majorNameById = Collections.unmodifiableMap(majorNameById);

        Map<Integer, ContentTransfer> tmpMajorConfigs = getMajorConfingsByMajorIdMap(majorInfos);
        
        // Wrapped as synchronized because update puts new entries into it from change-list
        // callbacks while lookups may read it at the same time.
        majorConfigs = Collections.synchronizedMap(tmpMajorConfigs);
        
        contentWrapper = new ContentObjectWrapper(this, majorInfos);
        
        // Fallback template used by getMajorDefaultInputTemplate: the content with the input
        // template major and minor 1.
        motherOfAllInputtemplates = new StdContentId(inputtemplateMajorId, 1);
   }
    
    // this function can be called without synchronization since it does not
    // change any instance variables
    private Map<Integer, ContentTransfer> getMajorConfingsByMajorIdMap(MajorInfo[] majorInfos) {
       
        // Touches only local state and the content service, so it is shared by initialization and
        // by cache warming without any locking.
        Map<Integer, ContentTransfer> majorConfigsByMajorId =
            new HashMap<Integer, ContentTransfer>();
        
        // Major configs are loaded as the nobody caller, not as any requesting user.
        CMSubject caller = 
            ServiceUtilInternal.convertCaller(Caller.NOBODY_CALLER);
        
        for (MajorInfo majorInfo : majorInfos) {
            
            int id = majorInfo.getId();
            
            try {
                // A major's config is read as the content whose major is 0 and whose minor is the
                // major id. For example, major 17 is read from content 0/17. update uses the same
                // 0/minor convention when it detects config changes.
                ContentTransfer transfer = 
                    contentService.getContent(
                        new StdContentId(
                            0,
                            id), 
                            0, 
                            -1, 
                            contentTransferFilter, 
                            caller);
                
                // Majors whose config fetch fails are logged and left out. The map can therefore
                // have fewer entries than majorInfos, and later lookups for those majors throw
                // not-found with code 40401.
                if (StatusCode.isOk(transfer.getStatusCode())) {
                    majorConfigsByMajorId.put(id, transfer);
                } else {
                    LOG.warning("No major config found for major '" + id + "'.");
                }
            } catch (CMSSecurityException e) {
                // A security failure under the nobody caller is treated as an internal fault and
                // rethrown unchecked, which aborts the whole map build.
                throw new ServerRuntimeException("Internal error", e);
            }            
            
        }
        
        return majorConfigsByMajorId;
    }
    
    /**
     * Returns null, instead of throwing, when the major service is unavailable. Callers must
     * handle null.
     */
    public MajorInfo getMajorByNameSub(String name) {
        try {
            return majorService.getMajorByName(name);
        } catch (CMSServiceUnavailableException e) {
            LOG.log(Level.FINE, "Can not get major with name " + name + ", returning null", e);
            return null;
        }
    }

    /**
     * Returns an empty array when the service is unavailable, so loops over the result simply do
     * nothing.
     */
    MajorInfo[] getHandledMajorsSub() {
        try {
            return majorService.getHandledMajors();
        } catch (CMSServiceUnavailableException e) {
            LOG.log(Level.FINE, "Can not get handled majors, returning empty array", e);
            return new MajorInfo[0];
        }
    }

    /**
     * Returns null when the service is unavailable, in the same way as getMajorByNameSub.
     */
    public MajorInfo getMajorInfoSub(int major) {
        try {
            return majorService.getMajorInfo(major);
        } catch (CMSServiceUnavailableException e) {
            LOG.log(Level.FINE, "Can not get major with id " + major + ", returning null", e);
            return null;
        }
    }

    @Override
    public ContentId getMajorDefaultInputTemplate(int majorId)
    throws CMSNotFoundException
    {
        // Reads the input template reference from the "dorvavia.defaults" group of the major's
        // config. Majors without that entry get the shared fallback template.
        ContentId retVal = 
            getMajorConfigContentReference(majorId, "dorvavia.defaults", "inputTemplateId");

        if (retVal == null) {
            retVal = motherOfAllInputtemplates;
        }
        
        return retVal;
    }

    ContentId getMajorDefaultSecurityParent(int majorId)
    throws CMSNotFoundException
    {
        // Can return null when the major config has no securityParentId entry. Unlike the input
        // template, there is no fallback here.
        return getMajorConfigContentReference(majorId, "dorvavia.defaults", "securityParentId");
    }
    
    @Override
    public ContentId getMajorConfigContentReference(int major, String groupName, String name)
    throws CMSNotFoundException {
        try {
            // Serves only from the majorConfigs map built at initialization and updated by change
            // events. It never fetches from the server.
            ContentTransfer transfer = majorConfigs.get(major);
            
            if (null == transfer) {
                LOG.log(Level.FINE, "No majorConfig for major " + major);
                // Code 40401 marks a major that has no loaded config. Callers cannot tell from the
                // code alone whether the major is unknown or its config failed to load.
                throw new CMSNotFoundException(40401, "Major " + major + " is not handled");
            } else {
                return transfer.getContentData().getContentReference(groupName, name);
            }
        }


        catch (CMSServiceUnavailableException e)
        {
            // Being unavailable while reading the stored transfer becomes a not-found with code
            // 40420.
            throw createUnavailableNotFoundException(e);
        }
    }

    public boolean getMajorForcedUnversioned(int majorId)
        throws CMSNotFoundException
    {
        // equalsIgnoreCase yields false on a null argument, so a missing "unversioned" entry means
        // versioned. Values like "TRUE" or "True" count as true.
        return "true".equalsIgnoreCase(
                getMajorConfigComponent(majorId, "dorvavia.defaults", "unversioned"));
    }
    
    public String getMajorConfigComponent(int major, String groupName, String name) 
    throws CMSNotFoundException {
        // Same lookup as getMajorConfigContentReference, but returns the raw string component. It
        // has no unavailable handling here.
        ContentTransfer transfer = majorConfigs.get(major);
        
        if (null == transfer) {
            LOG.log(Level.FINE, "No majorConfig for major " + major);
            throw new CMSNotFoundException(40401, "Major " + major + " is not handled");
        } else {
            return transfer.getContentData().getComponent(groupName, name);
        }
    }
    
    /**
     * Ids are always minted by the repository's current IdFactory, which getIdFactory fetches on
     * each call.
     */
    ContentId createContentId(int major, int minor) {
        return getIdFactory().createContentId(major, minor);
    }

    RealContentId createRealContentId(int major, int minor, int version) {
        return getIdFactory().createRealContentId(major, minor, version);
    }

    void lockSub(ContentId contentId, CMSubject caller)
        throws CMSConflictException, CMSSecurityException 
    {
        // A lock with expire timeout 0. What 0 means is left to the lock service.
        lockSub(new ContentId[] { contentId }, 0, caller);
    }

    void lockSub(ContentId contentId, long expireTimeoutMillis, CMSubject caller)
        throws CMSConflictException, CMSSecurityException {
        lockSub(new ContentId[] { contentId }, expireTimeoutMillis, caller);
    }

    /**
     * All single-id and multi-id lock calls end up here. Unavailability surfaces as a conflict
     * with code 40920, so callers see a failed lock, not a silent success.
     */
    void lockSub(ContentId[] contentIds, long expireTimeoutMillis, CMSubject caller)
        throws CMSConflictException, CMSSecurityException 
    {
        try {
            lockService.lock(contentIds, expireTimeoutMillis, caller);
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        }
    }

    void stealLockSub(LockInfo lockInfo, CMSubject caller) 
    throws CMSConflictException, CMSSecurityException 
{
        // Wraps the single lock in an array so it goes through the batch steal path.
        stealLocksSub(new LockInfo[] { lockInfo }, caller);
    }
    
    void stealLocksSub(LockInfo[] lockInfos, CMSubject caller) 
        throws CMSConflictException, CMSSecurityException 
    {
        try {
            // An unavailable service becomes a conflict with code 40920, just as for locking.
            lockService.stealLocks(lockInfos, caller);
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        }
    }

    void unlockSub(ContentId contentId, CMSubject caller) 
        throws CMSConflictException, CMSSecurityException 
    {
        // Wraps the single id in an array so it goes through the batch unlock path.
        unlockSub(new ContentId[] { contentId }, caller);
    }

    void unlockSub(ContentId[] contentIds, CMSubject caller)
        throws CMSConflictException, CMSSecurityException 
    {
        try {
            lockService.unlock(contentIds, caller);
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        }
    }

    LockInfo getLockSub(ContentId contentId, CMSubject caller) 
        throws CMSSecurityException 
    {
        // The one-element array makes index 0 the lock for this id. It is null when there is no
        // lock, and also when the service is unavailable.
        return getLocksSub(new ContentId[] { contentId }, caller)[0];
    }

    LockInfo[] getLocksSub(ContentId[] contentIds, CMSubject caller)
        throws CMSSecurityException {
        // Returns null only when contentIds is null. Otherwise the array is index-aligned with the
        // input.
        LockInfo[] retVal = null;
        
        if (contentIds != null) {
            try {
                retVal = lockService.getLocks(contentIds, caller);
            } catch (CMSServiceUnavailableException e) {
                // When disconnected, returns an array of nulls with the same length as the input.
                // Callers cannot tell "no lock" apart from "unknown".
                LOG.log(Level.FINE, "Can not get lock when disconnected, returning null");
                // Can not connect to server
                retVal = new LockInfo[contentIds.length];
            }
        }
        
        return retVal;
    }

    void unlockIfLockedSub(ContentId contentId, CMSubject caller) 
    throws CMSConflictException, CMSNotFoundException, CMSSecurityException 
    {
        unlockIfLockedSub(new ContentId[] { contentId }, caller);
    }

    /**
     * Saves pending edits before dropping locks. Each id's dirty cached versions are flushed
     * through storeContent first. That finds the caller's still-valid lock and keeps it during the
     * save. Only after that are the actual locks read and released.
     */
    void unlockIfLockedSub(ContentId[] contentIds, CMSubject caller)
        throws CMSConflictException, CMSNotFoundException, CMSSecurityException 
    {
        try {
            // Flush all cached versions of the content
            int count = contentIds.length;
            for (int i = 0; i < count; i++) {
                // Walks every cached real id of this content, but flushCachedContent acts only on
                // entries the storage reports as dirty.
                Iterator<RealContentId> iterator = getSortedCachedRealContentIds(
                    contentIds[i], caller).iterator();
                while (iterator.hasNext()) {
                    RealContentId contentId = iterator.next();
                    flushCachedContent(contentId, caller);                    
                }
            }
            // Unlock only if there was a lock
            LockInfo[] locks = lockService.getLocks(contentIds, caller);
            Collection<ContentId> idsToUnlock = new ArrayList<ContentId>();
            // Ids without a current lock are skipped. The unlock below never runs against unlocked
            // content, and if no id is locked it is not called at all.
            for (int i = 0; i < count; i++) {
                if (locks[i] != null) {
                    idsToUnlock.add(contentIds[i]);
                }
            }
            if (idsToUnlock.size() > 0) {
                ContentId idArray[] = new ContentId[idsToUnlock.size()];
                idArray = idsToUnlock.toArray(idArray);
                lockService.unlock(idArray, caller);
            }
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        } 
    }

    /**
     * Asks the content service for a new-content command with no version infos, then saves it
     * under a lock and caches the wrapped result through saveContent.
     */
    ContentImpl createContent(int majorId, boolean versioned, CMSubject caller)
        throws CMSConflictException, CMSNotFoundException, CMSSecurityException 
    {
        try {
            ContentTransferCommand ctc = getContentService()
                .createNewContent(majorId, versioned, NUMBER_OF_VERSION_INFOS, caller);

            return saveContent(ctc, caller);
            
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        } 
    }

    /**
     * Same as the other createContent, but the legacy service is asked to use the caller's own
     * major, minor and version numbers instead of allocating them.
     */
    ContentImpl createContent(int majorId, int minorId, int versionId,
            boolean versioned, CMSubject caller) throws CMSConflictException,
            CMSNotFoundException, CMSSecurityException {
        try {
            ContentTransferCommand ctc = getLegacyService().createNewContent(
                    majorId, minorId, versionId, versioned,
                    NUMBER_OF_VERSION_INFOS, caller);
            return saveContent(ctc, caller);
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        }
    }

    /**
     * Builds an update command on top of the latest committed version, seeded with the old data.
     * saveContent then stores it, wraps it and caches it as a new cached object.
     */
    ContentImpl createContentVersion(RealContentId latestCommitId,
        ContentDataRead oldContentData, CMSubject caller) throws CMSConflictException, CMSNotFoundException, CMSSecurityException 
        {       
        try {
            ContentTransferCommand ctc = getContentService().createContentTransferUpdateCommand(
                latestCommitId, oldContentData, false, caller);

            return saveContent(ctc, caller);
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        }
    }

    /**
     * Legacy variant that also fixes the number of the new version.
     */
    ContentImpl createContentVersion(RealContentId latestCommitId, int newVersion,
        ContentDataRead oldContentData, CMSubject caller) throws CMSConflictException, CMSNotFoundException, CMSSecurityException 
    {       
        try {
            ContentTransferCommand ctc = getLegacyService().createContentTransferUpdateCommand(
                latestCommitId, oldContentData, false, newVersion, caller);

            return saveContent(ctc, caller);
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        }
    }

    ContentImpl getContentSub(RealContentId rcid, CMSubject subject)
        throws CMSSecurityException, CMSNotFoundException 
    {
        try 
        {
            // The cache is checked first. Only clean, non-read-only cached objects are refreshed,
            // so a dirty object keeps its local edits and is never overwritten by server data
            // here.
            ContentImpl content = contentStorage.get(rcid, subject);
            
            if (content != null && !content.isDirty() && !content.isReadOnly())
            {
                // Unversioned content is re-fetched on every read. Versioned content is re-fetched
                // only once its data is older than MAX_UNCOMMITTED_DATA_AGE.
                if (content.isUnversionedContent())
                {
                    refreshUnversionedContent(content, subject);
                }
                else
                {
                    refreshUncommittedContent(content, subject);
                }
            }

            // On a cache miss the transfer is fetched with the full filter, wrapped, and stored
            // for this subject. A second read by the same subject is then served from the cache.
            if (content == null)
            {
                // The content is not cached, fetch it from the backend
                // and cache it 
                ContentTransfer ct = getContentTransfer(rcid, subject);
                
                content = wrapContentTransfer(ct);
                
                contentStorage.put(content, subject);
            }
            
            return content;

        } 
        catch (CMSServiceUnavailableException e) 
        {
            // Being unavailable during a fetch becomes a not-found with code 40420. Unavailability
            // during refreshes is swallowed inside the refresh methods, so a stale cached object
            // is still returned.
            throw createUnavailableNotFoundException(e);
        }
    }
    
    /**
     * Replaces the cached object's data in place with a fresh full transfer. While disconnected it
     * leaves the object unchanged and only logs.
     */
    void refreshUnversionedContent(ContentImpl content, CMSubject subject)
    throws CMSSecurityException, CMSNotFoundException 
    {
        try 
        {
            // always refresh unversioned content
            content.update(getContentTransfer(content.getRealContentId(), subject), subject);
        } 
        catch (CMSServiceUnavailableException e) {
            LOG.log(Level.FINEST, "Can not refresh unversioned content while not serving", e);
        }
    }

    /**
     * Age-based refresh for versioned content. With an age of 7000 ms it fetches again; with 3000
     * ms it keeps the cached data.
     */
    void refreshUncommittedContent(ContentImpl content, CMSubject subject)
    throws CMSSecurityException, CMSNotFoundException
    {
        try
        {
            // from time to time refresh content 
            if (content.getDataAge() > MAX_UNCOMMITTED_DATA_AGE)
            {
                content.update(getContentTransfer(content.getRealContentId(), subject), subject);
            }
        }
        catch (CMSServiceUnavailableException e)
        {
            LOG.log(Level.FINEST, "Can not refresh uncommitted content while not serving", e);
        }
    }
    
    /**
     * Fetch a content transfer
     */
    @Override
    public ContentTransfer getContentTransfer(RealContentId rcid, CMSubject subject)    
        throws CMSSecurityException, CMSNotFoundException 
    {
        // Tries the regular content service first. Status codes 40402 and 40410 are accepted as
        // final answers. Any other non-OK status triggers a second, legacy load.
        ContentTransfer ct = getContentService().getContent(
                rcid, contentTransferFilter, subject);

        int statusCode = ct.getStatusCode();
        if (!StatusCode.isOk(statusCode)
            && statusCode != 40402
            && statusCode != 40410) 
        {
            // We don't know with 100% sure if the content exists or
            // not. Try legacy load which is much slower but most
            // certain.
            ct = getLegacyService().legacyLoad(rcid, contentTransferFilter, subject);
        }

        // Any non-OK final status, including 40402 and 40410, becomes not-found with code 40400,
        // so this method never returns a failed transfer.
        if (!StatusCode.isOk(ct.getStatusCode())) 
        {
            throw new CMSNotFoundException(40400, "Can not find content "
                    + rcid);
        }

        return ct;
    }

    ContentImpl wrapContentTransfer(ContentTransfer ct)
    {
        // Writability is decided from the transfer itself at wrap time, and the object is wrapped
        // once.
        return contentWrapper.wrapContentTransfer(ct, isWritable(ct));
    }
    
    /**
     * Unversioned content is always writable. Versioned content is writable only while its version
     * has no committer. For example, a committed versioned version gives false, and an uncommitted
     * one gives true.
     */
    boolean isWritable(ContentTransfer ct) {
        // Content is not writable if it is versioned and has been committed.
        
        return !ct.getContentInfo().isVersionedContent()
                || ct.getVersionInfo().getCommittedBy() == null;
    }

    /**
     * Commits all commands in one legacy batch call and then updates each cached object in place.
     * The result array is read by position, so ct[c] must belong to contents[c], and the server
     * must return at least as many transfers as there are contents.
     */
    public ContentTransfer[] commitContentsSub(ContentImpl[] contents, ContentTransferCommand[] ctc, CMSubject subject)
        throws CMSConflictException, CMSNotFoundException, CMSSecurityException 
    {
        try {
            // Disconnection is reported as not-found with code 40420 here, not as a conflict.
            ContentTransfer[] ct = getLegacyService().batchCommit(ctc, contentTransferFilter, subject);

            for (int c = 0; c < contents.length; c++) {
                contents[c].update(ct[c], subject);
            }
            
            return ct;
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableNotFoundException(e);
        }
    }

    /**
     * A version that is already gone counts as success. The finally block drops the cached copy
     * whether removal succeeded, found nothing, or threw.
     */
    void removeContentVersionSub(RealContentId rcid, CMSubject subject)
        throws CMSConflictException, CMSSecurityException {
        try {
            getContentService().removeContentVersion(rcid, subject);
        } catch (CMSNotFoundException e) {
            // Good
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        } finally {
            // Runs even when a conflict or security exception is thrown, so the cache never keeps
            // a version the caller tried to delete.
            contentStorage.remove(rcid, subject);
        }
    }

    /**
     * Same contract as removeContentVersionSub, but for a whole content. All cached versions under
     * this id are dropped in the finally block.
     */
    void removeContentSub(ContentId cid, CMSubject subject)
        throws CMSConflictException, CMSSecurityException {
        try {
            getContentService().removeContent(cid, subject);
        } catch (CMSNotFoundException e) {
            // Good
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        } finally {
            contentStorage.remove(cid, subject);
        }
    }

    /**
     * The first lookup passes -1 in the position that getLatestCommittedOnBranchId fills with a
     * branch. A null result, meaning a non-OK status other than 40402 or 40410, falls back to the
     * legacy service. When disconnected, it retries with 0 and then with 1, and keeps the first
     * info obtained.
     */
    @Override
    public ContentInfo loadContentInfo(ContentId contentId, CMSubject caller)
    throws CMSSecurityException, CMSNotFoundException {
        
        ContentInfo info = null;

        try {
            info = loadContentInfo(contentId, -1, caller);

            if (info == null) {
                info = legacyLoadContentInfo(contentId, caller);
            }
        } catch (CMSServiceUnavailableException e) {
            try {
                info = loadContentInfo(contentId, 0, caller);
            } catch (CMSServiceUnavailableException e2) {
                try {
                    info = loadContentInfo(contentId, 1, caller);
                } catch (CMSServiceUnavailableException e3) {}
            }

            // Fails with code 40420 only if all three attempts were unavailable or gave no info.
            // The first unavailability is attached as the cause.
            if (info == null) {
                throw createUnavailableNotFoundException(e);
            }
        }

        return info;
    }

    protected ContentInfo loadContentInfo(ContentId contentId, int vid, CMSubject caller)
            throws CMSSecurityException, CMSServiceUnavailableException,
            CMSNotFoundException {
        // Returns the info for an OK status, throws not-found for 40402 or 40410, and returns null
        // for every other status. The public loadContentInfo relies on that null to choose the
        // legacy path.
        ContentInfo info = null;

        ContentTransfer ct = contentService.getContent(contentId, vid, -1, contentInfoFilter, caller);

        int statusCode = ct.getStatusCode();
        if (StatusCode.isOk(statusCode)) {
            info = ct.getContentInfo();
        } else if (statusCode == 40402
                || statusCode == 40410) {
            throw new CMSNotFoundException(statusCode, "No such content: "
                    + contentId);
        }
        return info;
    }

    /**
     * A null result from the legacy service becomes not-found with code 40402. Unavailability
     * becomes not-found with code 40420.
     */
    protected ContentInfo legacyLoadContentInfo(ContentId contentId,
            CMSubject caller) throws CMSSecurityException, CMSNotFoundException {
        try {
            ContentInfo contentInfo = legacyService
                    .loadContentInfo(contentId, caller);

            if (contentInfo != null) {
                return contentInfo;
            }
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableNotFoundException(e);
        }
        
        throw new CMSNotFoundException(40402, "ContentInfo for "
                + contentId + " is not found");
    }

    /**
     * The legacy history is tried first. The content service is asked only when the legacy one
     * returns null, and not-found with code 40402 is thrown when both return null.
     */
    public ContentHistory getContentHistory(ContentId contentId, CMSubject caller) throws CMSSecurityException, CMSNotFoundException {
        try {
            ContentHistory retVal = legacyService.loadContentHistory(contentId, caller);
            
            if (retVal != null) {
                return retVal;
            }
            
            retVal = contentService.getContentHistory(contentId, caller);
            
            if (retVal != null) {
                return retVal;
            } else {
                throw new CMSNotFoundException(40402, "ContentHistory for " +
                        contentId + " is not found");
            }
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableNotFoundException(e);
        }
    }

    public RealContentId[] getVersions(ContentId contentId, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException 
    {
        // A TreeSet both sorts and removes duplicates, so a version that is both cached and in the
        // history appears once.
        SortedSet<RealContentId> rcidSet = new TreeSet<RealContentId>();
       
        // Cached versions are included even if the server history lacks them, for example versions
        // created locally and not yet seen in history.
        rcidSet.addAll(getSortedCachedRealContentIds(contentId, caller));
        
        // getContentHistory throws instead of returning null, so the null check below never
        // filters anything out; a missing history fails the whole call.
        ContentHistory history = getContentHistory(contentId, caller);

        if (history != null) {
            VersionInfo[] vmds = history.getVersionInfos();
            for (int v = 0; v < vmds.length; v++) {
                rcidSet.add(vmds[v].getRealContentId());
            }
        }

        return rcidSet.toArray(new RealContentId[rcidSet.size()]);
    }

    /**
     * The answer normally comes from the legacy service. When disconnected, the last cached real
     * id is used, and if nothing is cached, the latest committed id on branch 0.
     */
    protected RealContentId getLatestId(ContentId cid, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException 
    {
        RealContentId retVal = null;
        
        try 
        {
            retVal = legacyService.getLatestVersion(cid, caller);
            
            if (retVal == null)
            {
                throw new CMSNotFoundException(40400,
                        "Content " + cid + " not found");                
            }
        } 
        catch (CMSServiceUnavailableException e1) 
        {
            LinkedList<RealContentId> rcids = 
                getSortedCachedRealContentIds(cid, caller);
            
            if (rcids.size() > 0) {
                // Takes the last element of the list that getSortedCachedRealContentIds returns,
                // on the basis that the list is sorted with the newest version last.
                retVal = rcids.getLast();
            }
            
            if (retVal == null) 
            {
                // If this also finds the service unavailable and nothing cached, it throws
                // not-found with code 40420.
                retVal = getLatestCommittedId(cid, caller);                
            }
        }
        
        return retVal;
    }

    public RealContentId getLatestCommittedId(ContentId contentId, CMSubject caller) throws CMSSecurityException, CMSNotFoundException {
		// The latest committed version is read from branch 0, which is the only branch that gets
		// the cache fallback when disconnected.
		return getLatestCommittedOnBranchId(contentId, 0, caller);
	}
    
	/**
	 * Uses the nothing filter, so only the status and real id are transferred, not info, version
	 * info or data.
	 */
	public RealContentId getLatestCommittedOnBranchId(ContentId contentId, int branch, CMSubject caller) throws CMSSecurityException, CMSNotFoundException 
    {
        RealContentId retVal = null;
        
        try 
        {
            ContentTransfer ct = contentService.getContent(contentId, branch, -1, getNothingFilter, caller);

            int statusCode = ct.getStatusCode();

            if (StatusCode.isOk(statusCode)) 
            {
                retVal = ct.getRealContentId();
            } 
            else 
            {
                // Status 40420 is rethrown as unavailable on purpose so that the catch block below
                // applies the same cache fallback as a real disconnect.
                if (statusCode == 40420)
                {
                    throw new CMSServiceUnavailableException("Service unavailable, can currently not get " + contentId);
                }
                
                // Every other failure status is handed to ServiceUtilInternal to turn into an
                // exception. If that call returns instead, retVal stays null and null is returned.
                ServiceUtilInternal.throwGetContentException(statusCode, contentId, branch, caller);
            }
        } 
        catch (CMSServiceUnavailableException e) 
        {               
            // The cache holds no branch information, so only branch 0 may fall back to cached ids.
            // Any other branch fails with code 40420.
            if (branch == 0)
            {
                LinkedList<RealContentId> rcids = 
                    getSortedCachedRealContentIds(contentId, caller);
                
                if (rcids.size() > 0) {
                    retVal = rcids.getLast();
                }
            }
            
            if (retVal == null) 
            {
                throw createUnavailableNotFoundException(e);                
            }
        }
        
        return retVal;
    }

    /**
     * Global external-id lookup. Unavailability becomes not-found with code 40420.
     */
    public ContentId translateExternalIdSub(
            String externalId, CMSubject caller) throws CMSNotFoundException, CMSSecurityException 
    {
        try 
        {
            return contentService.translateExternalId(externalId, caller);
        } 
        catch (CMSServiceUnavailableException e) 
        {
            throw createUnavailableNotFoundException(e);
        } 		
    }

    /**
     * External-id lookup scoped to one major, through the legacy service, with the same
     * unavailable handling.
     */
    public ContentId translateExternalIdSub(int major, String externalId,
            CMSubject caller) throws CMSNotFoundException, CMSSecurityException 
    {
        try 
        {
            return legacyService.translateExternalId(major, externalId, caller);
        } 
        catch (CMSServiceUnavailableException e) 
        {
            throw createUnavailableNotFoundException(e);
        } 
    	
    }

    /**
     * Every workflow method throws UnsupportedOperationException when the repository provides no
     * workflow service.
     */
    public WorkflowInfo getWorkflowStateMachineInfo(RealContentId workflowId,
        CMSubject caller) throws CMSSecurityException, CMSNotFoundException 
    {
        if (workflowService == null)
        {
            throw new UnsupportedOperationException("Not implemented yet");       
        }
        else 
        {
            try 
            {
                return workflowService.getWorkflowInfo(workflowId, caller);
            } 
            catch (CMSServiceUnavailableException e)
            {
                throw createUnavailableNotFoundException(e);
            }
        }
    }

    @Override
    public VersionWorkflowInfo getVersionWorkflowInfo(RealContentId realContentId, CMSubject caller)
        throws CMSSecurityException
    {
        if (workflowService == null)
        {
            throw new UnsupportedOperationException("Not implemented yet");       
        }
        else 
        {
            try 
            {
                // Unlike the other workflow calls, unavailability here yields null instead of an
                // exception, so callers must accept null.
                return workflowService.getVersionWorkflowInfo(realContentId, caller);
            } 
            catch (CMSServiceUnavailableException e)
            {
                return null;
            }
        }
    }
    
    /**
     * Unavailability becomes a conflict with code 40920, because this call changes state.
     */
    public void setContentWorkflowId(RealContentId contentRid,
        RealContentId workflowRid, CMSubject caller)
        throws CMSConflictException, CMSNotFoundException, CMSSecurityException {
        if (workflowService == null) {
            throw new UnsupportedOperationException("Not implemented yet");       
        } else {
            try {
                workflowService.setContentWorkflowId(contentRid, workflowRid,
                        caller);
            } catch (CMSServiceUnavailableException e) {
                throw createUnavailableConflictException(e);
            }
        }
    }

    /**
     * Runs the workflow action on the server. Disconnection surfaces as a conflict with code
     * 40920.
     */
    public void doContentWorkflowAction(RealContentId contentRid, WorkflowAction action, CMSubject caller)
        throws CMSConflictException, CMSNotFoundException, CMSSecurityException 
    {
        if (workflowService == null) {
            throw new UnsupportedOperationException("Not implemented yet");       
        } else {
            try 
            {
                workflowService.doContentWorkflowAction(contentRid, action, caller);
                
            } 
            catch (CMSServiceUnavailableException e) 
            {
                throw createUnavailableConflictException(e);
            } 
        }
    }

    /**
     * A null command is allowed and yields a null transfer without any lock or save.
     */
    public ContentTransfer storeContent(ContentTransferCommand ctc, CMSubject subject)
        throws CMSSecurityException, CMSNotFoundException, CMSConflictException 
    {
        try {
            ContentTransfer transfer = null;
            
            if (ctc != null) {
                ContentId cid = ctc.getPreAllocatedId();
                
                // A lock whose timeout time is not yet in the past is kept through the save, so
                // the content stays locked afterwards. The lock owner is not compared with the
                // subject here.
                LockInfo lock = getLockService().getLock(cid, subject);
                if (lock != null && lock.getLockTimeoutTime() >= System.currentTimeMillis()) {
                    ctc.setKeepLock(true);
                    transfer = getLegacyService().legacySave(ctc, contentTransferFilter, subject);
                } else {
                    // Otherwise a 60-second lock is taken just for the save and released in the
                    // finally block. The release happens even if the save fails, and no lock is
                    // left behind either way.
                    getLockService().lock(new ContentId[] {cid}, 60000L, subject);
                    try
                    {
                        transfer = getLegacyService().legacySave(ctc, contentTransferFilter, subject);
                    }
                    finally
                    {
                        getLockService().unlock(new ContentId[] {cid}, subject);
                    }
                }
            }
            
            return transfer;
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        } 

    }

    /**
     * Saves with only the content info filter and discards the result. Unlike storeContent, it
     * does no locking.
     */
    @Override
    public void legacySave(ContentTransferCommand command, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException,
            CMSConflictException {
        try {
            getLegacyService().legacySave(command, contentInfoFilter, subject);
        } catch (CMSServiceUnavailableException e) {
            throw createUnavailableConflictException(e);
        }
    }

    /**
     * The search and reference queries below pass CMSServiceUnavailableException through unchanged
     * instead of converting it, so callers must handle it themselves.
     */
    public int countContentIdsBySearchExpressionSub(
            SearchExpression searchExpr, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException,
            CMSServiceUnavailableException {
        return getLegacyService().countContentIdsBySearchExpression(
                searchExpr, subject);
    }

    /**
     * Returns whatever array the legacy search yields, as Object[], without converting the element
     * types.
     */
    public Object[] findContentIdsBySearchExpressionSub(
            SearchExpression searchExpr, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException,
            CMSServiceUnavailableException {
        return getLegacyService().findContentIdsBySearchExpression(
                searchExpr, subject);
    }

    /**
     * Finds the content ids matching the search expression, limited to a range.
     * 
     * @param searchExpr
     *            query expression
     * @param limit
     *            maximum number of elements returned
     * @param offset
     *            skip the <code>offset</code> first elements returned by the
     *            query
     * @param subject
     *            indicating the caller
     * @return the result of the search
     */
    public Object findContentIdsBySearchExpressionSub(
            SearchExpression searchExpr, int limit, int offset,
            CMSubject subject) throws CMSSecurityException,
            CMSNotFoundException, CMSServiceUnavailableException {
        // Ranged variant: skips the first offset matches and returns at most limit. Its return
        // type is a plain Object.
        return getLegacyService().findContentIdsBySearchExpression(searchExpr,
                limit, offset, subject);
    }

    /**
     * Returns the content ids of the contents inheriting their security from
     * the given content.
     */
    public Object[] getSecurityChildrenSub(ContentId inContentId,
            CMSubject subject) throws CMSSecurityException,
            CMSNotFoundException, CMSServiceUnavailableException {
        // Delegates straight to the legacy service. Unavailability is passed through as is.
        return getLegacyService().getSecurityChildren(inContentId, subject);
    }

    /**
     * Returns the ids of the contents referring to the given content.
     * 
     * @param inContentId
     *            referrer is looked for by this content id
     * @param versionFlag
     *            decides which versions of the referrers are considered
     * @param groupName
     *            refers to a group in the contents that we look for
     * @param name
     *            refers to a component in a group in the contents that we look
     *            for
     * @return ContentId[] of referrers
     */
    public Object[] getReferringContentIdsSub(ContentId inContentId,
            int versionFlag, String groupName, String name, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException,
            CMSServiceUnavailableException {
        // versionFlag, groupName and name are passed unchanged to the legacy service, which
        // filters the referrers.
        return getLegacyService().getReferringContentIds(inContentId,
                versionFlag, groupName, name, subject);
    }
    
    void flushCachedContent(RealContentId rcid, CMSubject subject)
    throws CMSConflictException, CMSNotFoundException, CMSSecurityException {
        // Only a dirty cached entry is flushed. Clean or uncached versions are left alone.
        ContentImpl content = contentStorage.getDirty(rcid, subject);
        if (content != null) {
            flushCachedContent(content, subject);
        }
    }

    /**
     * Flush cached content if it is dirty. The content is sent to the server
     * and then updated.
     */
    @Override
    public void flushCachedContent(ContentImpl content, CMSubject subject)
        throws CMSConflictException, CMSNotFoundException, CMSSecurityException 
    {
        // Sends the object's pending change command through storeContent, so the existing lock is
        // kept or a temporary one taken, and then updates the object from the saved transfer. The
        // update is what lets the storage see the object as clean again.
        try 
        {
            if (content.isDirty()) 
            {
                ContentTransferCommand ctc = content.getContentTransferCommand();
                ContentTransfer ct = storeContent(ctc, subject);
                
                content.update(ct, subject);
            }
        } 
        catch (CMSServiceUnavailableException e) 
        {
            throw createUnavailableConflictException(e);
        }
    }

    /**
     * Mark the content as dirty in the content storage
     */
    @Override
    public void markAsDirty(ContentImpl content, CMSubject subject)
    {
        // ContentImpl calls these two back so that the storage's dirty set follows the object's
        // edits. getDirty and contentExists depend on that set.
        contentStorage.markAsDirty(content, subject);
    }

    /**
     * Mark the content as clean in the content storage
     */
    @Override
    public void markAsClean(ContentImpl content, CMSubject subject)
    {
        contentStorage.markAsClean(content, subject);
    }

    /**
     * First asks the management service to drop its own cached copy, so the fetch that follows
     * sees current server data. Only a content already in this client cache is updated. Missing
     * content is dropped from the cache, and disconnection is ignored.
     */
    void refreshContentIfInCache(RealContentId rcid, CMSubject subject)
        throws CMSSecurityException 
    {
        try 
        {
            syncCache(rcid, subject);
            
            ContentImpl content = contentStorage.get(rcid, subject);
            
            if (content != null)
            {
                content.update(getContentTransfer(rcid, subject), subject);
            }
        } 
        catch (CMSNotFoundException e) 
        {
            // OK, it does not exist in the server!
            LOG.log(Level.FINE, "Content is missing", e);
            
            // The server says the content no longer exists, so the stale cached object is
            // discarded.
            contentStorage.remove(rcid, subject);
        } 
        catch (CMSServiceUnavailableException e) 
        {// Ignore
            LOG.log(Level.FINE, "No refresh of content when disconnected", e);                
        }
    }

    void removeCachedContent(ContentId cid, CMSubject subject)
    {
        // Drops every cached version under this content id for the subject.
        contentStorage.remove(cid, subject);
    }

    /**
     * Sync the cache of the management service.
     */
    void syncCache(CMSubject caller) throws CMSSecurityException 
    {
        // Syncs the whole management-service cache, passing true for its flag.
        repository.getManagementService().syncCache(true, caller);
    }
    
    /**
     * Force a refresh of the cached content for this content id.
     */
    void syncCache(ContentId cid, CMSubject caller)
        throws CMSSecurityException, CMSServiceUnavailableException 
    {
        // Forces a refresh of one content, by content id, in the management service's cache.
        repository.getManagementService().forceContentRefresh(cid, true, caller);
    }

    @Override
    public void syncCache(RealContentId rcid, CMSubject caller)
        throws CMSSecurityException, CMSServiceUnavailableException 
    {
        // Same as above but for one exact version. refreshContentIfInCache calls this before
        // re-fetching.
        repository.getManagementService().forceContentRefresh(rcid, true, caller);        
    }

    public ContentStorage getContentStorage()
    {
        return contentStorage;
    }
    
    /**
     * This getter and the ones below ask the repository on every call instead of returning the
     * fields cached in the constructor.
     */
    @Override
    public ContentService getContentService() {
        return repository.getContentService();
    }

    @Override
    public FileService getFileService() {
        return repository.getFileService();
    }
    
    @Override
    public LockService getLockService() {
        return repository.getLockService();
    }
    
    @Override
    public LegacyService getLegacyService() {
        return (LegacyService) repository.getLegacyService();
    }

    @Override
    public IdFactory getIdFactory() {
        return this.repository.getIdFactory();
    }

    @Override
    public ContentRepository getContentRepository() {
        return this.repository;
    }

    /**
     * Code 40420 marks a read that failed because the server was unreachable.
     * getLatestCommittedOnBranchId also turns this status back into an unavailable exception.
     */
    private CMSNotFoundException createUnavailableNotFoundException(
            CMSServiceUnavailableException e) {
        return new CMSNotFoundException(40420,
                "Unable to respond since disconnected from server", e);
    }

    /**
     * Code 40920 marks a write or lock operation that failed because the server was unreachable.
     */
    private CMSConflictException createUnavailableConflictException(
            CMSServiceUnavailableException e) {
        return new CMSConflictException(40920,
                "Unable to perform operation since disconnected from server", e);
    }

    /**
     * Shared end of every create path. The command is stored under a lock, wrapped with its
     * writability, and put in the cache, so the returned object is the cached one.
     */
    protected ContentImpl saveContent(
            ContentTransferCommand ctc, CMSubject subject)
            throws CMSConflictException, CMSNotFoundException,
            CMSSecurityException {
        
        ContentTransfer ct = storeContent(ctc, subject);
        
        ContentImpl content = wrapContentTransfer(ct);
        
        contentStorage.put(content, subject);
        
        return content;
    }
    
    /**
     * Check if content exists. A dirty cached version counts as existing,
     * otherwise the content service is asked.
     */
    public boolean contentExists(RealContentId rcid, CMSubject subject)
        throws CMSSecurityException 
    {
        // A dirty cached version counts as existing because it holds edits not yet saved. That
        // avoids a server round trip.
        if (contentStorage.getDirty(rcid, subject) != null) 
        {
            // We have a changed version, so it must exist in the system!
            return true;
        } 
        else
        {
            // Uses the nothing filter, so the server is asked only for a status. Any non-OK
            // status, whatever its cause, gives false.
            ContentTransfer ct = getContentService().getContent(
                    rcid, getNothingFilter, subject);

            return StatusCode.isOk(ct.getStatusCode());
        }
    }

    /**
     * Returns the storage's list of cached real ids for this content. getLatestId and
     * getLatestCommittedOnBranchId take its last element as the newest version.
     */
    public LinkedList<RealContentId> getSortedCachedRealContentIds(ContentId cid, CMSubject subject)
    {
        return contentStorage.getStoredRealContentIds(cid, subject);
    }
  
    /**
     * Uses the lock service cached in the constructor and converts no exceptions.
     */
    public LockInfo[] findAllLocksSub(CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        return lockService.getActiveLocks(caller);
    }

    @Override
    public void update(List<EventInfo> events) {
        // Events for content with major 0 are major configs, with the minor giving the major id.
        // Those events re-fetch the config as the nobody caller and replace the entry in
        // majorConfigs. All other events are ignored here.
        for (EventInfo eventInfo : events) {
            ContentId contentId = eventInfo.getContentId();
            
            if (contentId.getMajor() == 0) {
                try {
                    ContentTransfer content =
                        contentService.getContent(contentId, 0, -1, contentTransferFilter,
                            StdCMSubject.NOBODY_CALLER);
                    
                    // A failed fetch leaves the old entry in place instead of removing it, so
                    // lookups keep serving the previous config.
                    if (StatusCode.isOk(content.getStatusCode())) {
                        majorConfigs.put(contentId.getMinor(), content);
                    }
                } catch (CMSServerException e) {
                    // Failures are logged and skipped so that one bad config does not stop the
                    // rest of the event batch.
                    LOG.log(Level.WARNING, "Couldn't update major config for major " + contentId.getMinor() +
                        ", changes will not be visible until after restart", e);
                } catch (CMSSecurityException e) {
                    LOG.log(Level.WARNING, "Couldn't update major config for major " + contentId.getMinor() +
                            ", changes will not be visible until after restart", e);
                }
            }
        }
    }
    
    
}
