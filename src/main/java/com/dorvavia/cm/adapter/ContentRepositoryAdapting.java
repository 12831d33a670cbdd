/*
 * Presents one external content system as a content repository that serves a single major. The
 * settings and the adapter can be given to the constructor or set later through setters. The
 * adapter is wrapped in a throttling proxy, and the content and file services are built on that
 * proxy, so their reads pass through the throttler, identifier and listener defined at the end.
 * When the throttler rejects a content fetch, a listener on that call's future still pushes the
 * eventual result into the main repository's caches. A heartbeat asks the raw adapter for changes
 * since a stamp kept in the main repository, sends the events to its batch service and saves the
 * new stamp, which needs useMainContentRepository to have run after setSettings.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.application.NeedHeartbeat;
import com.dorvavia.cm.client.ContentRepositoryProvider;
import com.dorvavia.common.lang.StringUtil;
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
import com.dorvavia.service.cm.api.SecurityService;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.search.SearchService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.basic.content.ContentServiceCaching;
import com.dorvavia.service.cm.basic.server.MainContentRepositoryAware;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.content.StdMajorInfo;
import com.dorvavia.service.cm.throttle.CallIdentifer;
import com.dorvavia.service.cm.throttle.CallListener;
import com.dorvavia.service.cm.throttle.CallThrottler;
import com.dorvavia.service.cm.throttle.ListenableFuture;
import com.dorvavia.service.cm.throttle.ProxyThrottle;
import com.dorvavia.service.cm.throttle.ThrottleParameters;
import com.dorvavia.service.cm.timing.ContentRepositoryTiming;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentRepositoryAdapting implements ContentRepository, MainContentRepositoryAware, NeedHeartbeat
{
    private static final Logger LOG = LogUtil.getLog();

    private final IdFactory _idFactory;
    
    private final LockService _lockService;
    
    private final ManagementService _managementService;

    private final AdapterContextFactory _adapterContextFactory;

    private final InputTemplateProvider _inputTemplateProvider;

    private final SecurityIdProvider _securityIdProvider;

    private MajorService _majorService;

    private ContentServiceAdapting _contentService;

    private FileServiceAdapting _fileService;

    private AdaptingContentRepositorySettings _settings;

    /**
     * Holds only the single major id from the settings; stays null until non-null settings arrive.
     */
    private int[] _handledMajorIds;

    /**
     * The raw adapter; connect and heartbeat call it directly, without throttling.
     */
    private ContentRepositoryAdapter _contentRepositoryAdapter;
    
    /**
     * The throttling proxy around the raw adapter; getAdapter returns it, and the content and file
     * services are built on it.
     */
    private ContentRepositoryAdapter _contentRepositoryAdapterThrottled;
    
    /**
     * Set by useMainContentRepository; it stores the change stamp, receives recorded events and
     * owns the caches filled after throttled calls.
     */
    private ContentRepositoryProvider _mainContentRepository;
    
    private String _changeStampExtId;

    private String _logPrefix = "[unknown:unknown]";

    /**
     * Time in ms of the last heartbeat that recorded changes; it starts at 0, so the first check
     * always passes.
     */
    private long _lastHeartBeat;
    
    /**
     * Milliseconds between change recordings, taken from the settings value in seconds.
     */
    private long _changeUpdateInterval;
    
    
    /**
     * Builds an empty instance. Until setSettings and setAdapter get non-null values, the major,
     * content and file services and the handled ids stay null.
     */
    public ContentRepositoryAdapting()
    {
        this(null, null);
    }

    public ContentRepositoryAdapting(AdaptingContentRepositorySettings settings, ContentRepositoryAdapter contentRepositoryAdapter)
    {
        // These helpers are final and created only here; the setters and useMainContentRepository
        // configure them in place.
        _idFactory = new StdIdFactory();
        _lockService = new LockServiceAdapting();
        _managementService = new ManagementServiceAdapting();
        _adapterContextFactory = new AdapterContextFactory();
        _inputTemplateProvider = new InputTemplateProvider();
        _securityIdProvider = new SecurityIdProvider();

        // Both setters ignore null and only log it, which is how the no-argument constructor
        // leaves everything unset.
        setSettings(settings);
        setAdapter(contentRepositoryAdapter);
    }
    
    public ContentRepositoryAdapter getAdapter()
    {
        return _contentRepositoryAdapterThrottled;
    }

    /**
     * Each non-null adapter gets a new proxy and new content and file services, so service objects
     * fetched earlier keep using the previous proxy.
     */
    public void setAdapter(ContentRepositoryAdapter contentRepositoryAdapter)
    {
        if (contentRepositoryAdapter != null)
        {
            _contentRepositoryAdapter = contentRepositoryAdapter;
            ThrottleParameters throwing = new ThrottleParameters();
            throwing.throttler =new ContentRepositoryAdaptingThrottler();
            throwing.identifier = new ContentRepositoryAdaptingIdentifier();
            throwing.listener = new ContentRepositoryAdaptingListener();
            // The proxy applies these parameters to each adapter call, with a timeout of 2000 ms.
            throwing.timeout = 2000L;
            throwing.timeoutUnit = TimeUnit.MILLISECONDS;
            _contentRepositoryAdapterThrottled = ProxyThrottle.createThrottledService(ContentRepositoryAdapter.class, _contentRepositoryAdapter, throwing);
            _contentService = new ContentServiceAdapting(_contentRepositoryAdapterThrottled, _adapterContextFactory, _inputTemplateProvider, _securityIdProvider);
            _fileService = new FileServiceAdapting(_contentRepositoryAdapterThrottled, _adapterContextFactory, _idFactory);
        }
        else
        {
            LOG.log(Level.FINE, _logPrefix + " ContentRepositoryAdapting initialized with null adapter, this is totally harmless if done by tests or the ResourceConfig system.");
        }
    }

    public AdaptingContentRepositorySettings getSettings()
    {
        return _settings;
    }

    public void setSettings(AdaptingContentRepositorySettings settings)
    {
        if (settings != null)
        {
            _settings = settings;
            _handledMajorIds = new int[] { _settings.getMajorId() };
            _majorService = new MajorServiceAdapting(new StdMajorInfo(settings.getMajorId(), settings.getMajorName()));
            // With major name Files and id 20, log lines start with [Files:20].
            _logPrefix = "[" + settings.getMajorName() + ":" + settings.getMajorId() + "]";

            _adapterContextFactory.setRepositoryMajor(_settings.getMajorId());
            _securityIdProvider.setDefaultSecurityId(_settings.getSecurityParent());
            // A setting of 30 gives 30000 ms between change recordings.
            _changeUpdateInterval = _settings.getChangesUpdateInterval() * 1000L;
        }
        else   
        {
            LOG.log(Level.FINE, _logPrefix + " ContentRepositoryAdapting initialized with null settings, this is totally harmless if done by tests or the ResourceConfig system.");
        }
    }
    
    @Override
    public int[] getHandledMajorsIds() throws CMSServerException
    {
        return _handledMajorIds;
    }

    @Override
    public IdFactory getIdFactory()
    {
        return _idFactory;
    }

    /**
     * No security service is offered; batch, search, workflow and legacy services below are null
     * as well.
     */
    @Override
    public SecurityService getSecurityService()
    {
        return null;
    }

    @Override
    public FileService getFileService()
    {
        return _fileService;
    }

    @Override
    public MajorService getMajorService()
    {
        return _majorService;
    }

    @Override
    public ContentService getContentService()
    {
        return _contentService;
    }

    @Override
    public LockService getLockService()
    {
        return _lockService;
    }

    @Override
    public BatchService getBatchService()
    {
        return null;
    }

    @Override
    public SearchService getSearchService()
    {
        return null;
    }

    @Override
    public ManagementService getManagementService()
    {
        return _managementService;
    }

    @Override
    public Object getWorkflowService()
    {
        return null;
    }

    @Override
    public Object getLegacyService()
    {
        return null;
    }

    /**
     * Answers lookups for the one configured major: a lookup by name or by id returns it on a
     * match and null otherwise, and getHandledMajors lists only it.
     */
    public class MajorServiceAdapting implements MajorService
    {
        private MajorInfo _majorInfo;

        public MajorServiceAdapting(MajorInfo majorInfo)
        {
            _majorInfo = majorInfo;
        }

        @Override
        public MajorInfo getMajorByName(String majorName) throws CMSServerException
        {
            if (_majorInfo.getName().equals(majorName))
            {
                return _majorInfo;
            }
            
            return null;
        }

        @Override
        public MajorInfo[] getHandledMajors() throws CMSServerException
        {
            return new MajorInfo[] {_majorInfo};
        }

        @Override
        public MajorInfo getMajorInfo(int majorId) throws CMSServerException
        {
            if (_majorInfo.getId() == majorId)
            {
                return _majorInfo;
            }
            
            return null;
        }
    }
    
    /**
     * All three operations do nothing, so sync, refresh and invalidation requests have no effect
     * here.
     */
    public class ManagementServiceAdapting implements ManagementService
    {
        @Override
        public void syncCache(boolean recursive, CMSubject subject)
        {
        }

        @Override
        public void forceContentRefresh(ContentId contentId, boolean recursive, CMSubject subject)
        {
        }

        @Override
        public void invalidateCaches(boolean recursive, CMSubject subject)
        {
        }
    }
    
    /**
     * Records changes only when the settings enable it and the interval has elapsed; it throws if
     * called before settings are set, since _settings is read outside the try.
     */
    @Override
    public void heartbeat(long time)
    {
        // The recorder appends into this list, so the events the adapter records appear here after
        // the call.
        List<EventInfo> eventInfos = new ArrayList<EventInfo>();
        
        if (_settings.getRecordChanges() && timeForChange())
        {
            try
            {
                // Null when no stamp has been stored yet; it goes to the adapter unchanged.
                String since = getChangeStamp();
                
                AdapterContextImpl adapterContext = _adapterContextFactory.newAdapterContext(StdCMSubject.NOBODY_CALLER);
                
                // Uses the raw adapter, so neither the proxy's timeout nor its listener applies to
                // this call.
                String lastChange = _contentRepositoryAdapter.recordChanges(adapterContext, new ChangelistRecorder(eventInfos), since);
                
                if (!eventInfos.isEmpty())
                {
                    _mainContentRepository.getContentRepository().getBatchService().recordEvents(eventInfos.toArray(new EventInfo[eventInfos.size()]));
                }
                
                // The stamp is written only when it changed, so an idle heartbeat makes no commit.
                // If recording or sending the events throws, the old stamp stays and the same
                // range is asked for again.
                if (!StringUtil.equals(since, lastChange))
                {
                    setChangeStamp(lastChange);
                }
            }
            catch (Exception e)
            {
                // Failures are only logged; because timeForChange has already moved
                // _lastHeartBeat, the retry waits a full interval.
                LOG.log(Level.WARNING, _logPrefix + " Error while recording changes", e);
            }
        }
    }

    /**
     * Returns true and restarts the interval once at least _changeUpdateInterval ms have passed.
     * With 30000 ms and a recording at time t, a check at t+10000 returns false and leaves
     * _lastHeartBeat unchanged, and a check at t+30000 returns true and sets _lastHeartBeat to
     * now.
     */
    private boolean timeForChange()
    {
        if (System.currentTimeMillis() - _lastHeartBeat < _changeUpdateInterval)
        {
            return false;
        }
        else
        {
            _lastHeartBeat = System.currentTimeMillis();
            return true;
        }
    }
    
    public long getLastHeartBeat()
    {
        return _lastHeartBeat;
    }

    private String getChangeStamp() throws CMSServerException, CMSSecurityException
    {
        // Reads from the main repository using the external id built in useMainContentRepository.
        return new ChangeStamp().get(_mainContentRepository.getContentRepository().getContentService(), _changeStampExtId);
    }
    
    private void setChangeStamp(String changeStamp) throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        // The stamp item is always placed in the main repository's major named Content, and is
        // created there on first write.
        int major = _mainContentRepository.getContentRepository().getMajorService().getMajorByName("Content").getId();
        
        new ChangeStamp().set(major, _changeStampExtId, _mainContentRepository.getContentRepository().getContentService(), changeStamp);
    }
    
    /**
     * Wires the main repository into the context factory, template provider and security id
     * provider, then builds the stamp's external id. Settings must already be set: with major name
     * Files and id 20, the id becomes p.changestamp.Files_20.
     */
    @Override
    public void useMainContentRepository(ContentRepositoryProvider mainRepository)
    {
        _adapterContextFactory.setMainRepository(mainRepository);
        _inputTemplateProvider.setDefaultRepositoryClient(mainRepository);
        _securityIdProvider.setContentRepository(mainRepository);
        _adapterContextFactory.setSecurityIdProvider(_securityIdProvider);

        _mainContentRepository = mainRepository;
        _changeStampExtId = "p.changestamp." + _settings.getMajorName() + "_" + _settings.getMajorId();
    }

    public void connect() throws Exception
    {
        _contentRepositoryAdapter.connect();
    }

    /**
     * Caches only when the main repository is a timing wrapper whose inner content service caches;
     * in any other setup it does nothing. For a latest-version fetch, the lookup cache is also
     * updated with the transfer's real id and status code.
     */
    void addContentTransferToCaches(ContentTransfer ct, boolean latest)
    {
        if (_mainContentRepository.getContentRepository() instanceof ContentRepositoryTiming)
        {
            ContentService cs = ((ContentRepositoryTiming) _mainContentRepository.getContentRepository()).getContentRepository().getContentService();
            
            if (cs instanceof ContentServiceCaching)
            {
                ContentServiceCaching contentServiceCaching = (ContentServiceCaching) cs;

                contentServiceCaching.addContentVersionToCache(ct);
                
                if (latest)
                {
                    contentServiceCaching.updateLookupCache(ct.getRealContentId(), -2, ct.getStatusCode());
                }
            }
        }
    }
    
    /**
     * Hooks a one-time updater onto a pending adapter call so that its result reaches the caches
     * when it completes. If the future already has a listener, nothing is added, so one future
     * never feeds the caches twice.
     */
    void updateCacheOnCompletion(final AdapterContext context, ContentId id, final boolean latest, final ListenableFuture<Object> future)
    {
        if (future.hasListener())
        {
            return;
        }
        
        Runnable updater = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Blocks until the adapter call finishes; a null result leaves nothing to
                    // cache.
                    AdaptedContent content = (AdaptedContent) future.get();
                    
                    if (content == null)
                    {
                        return;
                    }
                    
                    // Converts through the current content service, using the context captured
                    // when the call was throttled.
                    ContentTransfer ct = _contentService.createContentTransfer(context, content, StdCMSubject.NOBODY_CALLER);
                    
                    // A not-found transfer, like a null result, leaves the caches untouched.
                    if (ct.getContentInfo() == null)
                    {
                        return;
                    }
                    
                    addContentTransferToCaches(ct, latest);
                }
                catch (InterruptedException e)
                {
                    LOG.log(Level.WARNING, _logPrefix + " Update adapted cache on completion interrupted", e);
                    
                    // Restores the interrupt flag so callers further up the thread still see it.
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e)
                {
                    LOG.log(Level.WARNING, _logPrefix + " Update adapted cache on completion impossible since the call failed", e);
                }
                catch (CMSServerException e)
                {
                    LOG.log(Level.WARNING, _logPrefix + " Update adapted cache on completion impossible since conversion to content transfer failed", e);
                }
                catch (CMSSecurityException e)
                {
                    LOG.log(Level.WARNING, _logPrefix + " Update adapted cache on completion impossible since conversion to content transfer failed", e);
                }
            }
        };
        
        future.setListenerIfMissing(updater);
    }
    
    /**
     * The proxy's listener. enter prepares the adapter context passed as the first argument and
     * rejects any call whose first argument is not an AdapterContextImpl, including null; leave
     * cleans that context up.
     */
    class ContentRepositoryAdaptingListener implements CallListener
    {
        @Override
        public void enter(Method method, Object[] arguments)
        {
            if (arguments[0] instanceof AdapterContextImpl)
            {
                ((AdapterContextImpl) arguments[0]).setUp();
            }
            else 
            {
                throw new RuntimeException(String.format("Invalid method %s, expected first argument to be an adapter context impl but was %s",
                        method.toString(), arguments[0] == null ? "null" : arguments[0].getClass().getName()));
            }
        }

        @Override
        public void leave(Method method, Object[] arguments)
        {
            // Unlike enter, leave does not throw when the first argument is of another type.
            if (arguments[0] instanceof AdapterContextImpl)
            {
                ((AdapterContextImpl) arguments[0]).cleanUp();
            }
        }
    }
    
    class ContentRepositoryAdaptingIdentifier implements CallIdentifer
    {
        @Override
        public void init(Class<?> serviceInterface)
        {
        }

        /**
         * Derives a key from the second argument: the requested id for getContent, and for
         * getContentLatestVersion the version-less ContentId, so a RealContentId and its plain id
         * give the same key. Every other method gets null.
         */
        @Override
        public Object id(Method method, Object[] arguments)
        {
            if (method.getName().equals("getContent"))
            {
                return arguments[1];
            }
            else if (method.getName().equals("getContentLatestVersion"))
            {
                if (arguments[1] instanceof RealContentId)
                {
                    return ((RealContentId) arguments[1]).getContentId();
                }
                else
                {
                    return arguments[1];
                }
            }
            
            return null;
        }
    }
    
    /**
     * Decides the outcome of a throttled call. A null future means too many concurrent requests.
     * For content fetches it registers the cache updater on the call's future and then throws the
     * timeout error, so the caller fails but the caches still get the result. For recordChanges it
     * waits for the result without a time limit; any other method gets the timeout error.
     */
    class ContentRepositoryAdaptingThrottler implements CallThrottler
    {
        @Override
        public Object throttle(Method method, Object[] arguments, ListenableFuture<Object> future) throws Exception
        {
            if (future == null)
            {
                throw new CMSServiceUnavailableException("Too many concurrent requests to the external system");
            }
            
            // Content fetches update the cache once the pending call completes
            if (method.getName().equals("getContent"))
            {
                updateCacheOnCompletion((AdapterContext) arguments[0], (ContentId) arguments[1], false, future);
            }
            else if (method.getName().equals("getContentLatestVersion"))
            {
                updateCacheOnCompletion((AdapterContext) arguments[0], (ContentId) arguments[1], true, future);
            }
            else if (method.getName().equals("recordChanges"))
            {
                return future.get();
            }
            
            throw new CMSServiceUnavailableException("Timeout accessing the external system");            
        }
    }
}
