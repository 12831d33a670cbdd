/*
 * Abstract base for a content-management client component that builds layered user, content and
 * model services over remote services supplied by subclasses, and registers managed beans for each
 * layer. Settings objects may be replaced only while the component is new. doInit then builds, in
 * this order, the user server, the repository stack, the model and pojo managers and an optional
 * derived-file cache, because each step reads fields the earlier ones set. After init, the getters
 * hand out the built services under the state-change mutex, and only while the component is
 * running. Serving starts only after initMajorInfo has set the initialized flag, and
 * needConnectToServe returns false, so serving does not depend on being connected.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.Hostname;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.NeedHeartbeat;
import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.client.filter.ContentAndReferenceMetaDataFilter;
import com.dorvavia.cm.client.filter.ContentFilter;
import com.dorvavia.cm.client.filter.ContentListFilterChain;
import com.dorvavia.cm.client.filter.ContentReferenceFilter;
import com.dorvavia.cm.client.impl.DerivedFileCacheProvider;
import com.dorvavia.cm.client.impl.service2client.ClientCMServerServiceWrapper;
import com.dorvavia.cm.client.impl.service2client.DisconnectedPermission;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyCMServerBase;
import com.dorvavia.cm.policy.PolicyFactory;
import com.dorvavia.cm.policy.PolicyFactoryDependencyInjecting;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomainWrite;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.ProductVersion;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.ejb.installation.InstallationManagementService;
import com.dorvavia.ejb.installation.ProductVersionMissmatchException;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.model.ModelDomainWithPersistence;
import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.model.pojo.ModelManagerOnPojoManager;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.model.pojo.cm.ModelDomainServiceContentFactory;
import com.dorvavia.model.pojo.cm.PojoSettings;
import com.dorvavia.model.pojo.impl.PojoAnnotationInputTemplateProcessor;
import com.dorvavia.model.pojo.impl.PojoManagerCaching;
import com.dorvavia.model.pojo.impl.PojoManagerImpl;
import com.dorvavia.model.pojo.impl.PojoManagerInternalImpl;
import com.dorvavia.model.pojo.impl.PojoStoreUtilImpl;
import com.dorvavia.model.storage.ContentServiceContext;
import com.dorvavia.model.storage.InputTemplateApplicator;
import com.dorvavia.model.storage.StorageInServiceContent;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.DerivedFileCache;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.basic.file.DerivedFileCacheImpl;
import com.dorvavia.service.cm.basic.server.ContentRepositoryCaching;
import com.dorvavia.service.cm.basic.server.ContentRepositoryDelegating;
import com.dorvavia.service.cm.legacy.LegacyContentRepositoryCachingManaged;
import com.dorvavia.service.cm.legacy.LegacyContentRepositoryTiming;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.timing.ProxyImplProvider;
import com.dorvavia.service.cm.timing.ProxyTiming;
import com.dorvavia.service.cm.timing.TimingControlMBean;
import com.dorvavia.service.cm.timing.TimingControlMBeanImpl;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.impl.CachingUserServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply the remote content repository, the remote user service, the connect step and
 * getUserService. The base wires everything else and reports connection status and the
 * derived-file cache to other components.
 */
public abstract class CmClientImplBase extends ApplicationComponentImpl
    implements ServiceControlStatusProvider, DerivedFileCacheProvider {
    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Fixed subject passed to triggerSyncCache on every heartbeat, so timer-driven cache syncs
     * never run under a caller's subject.
     */
    protected static final CMSubject HEARTBEATER = 
        new StdCMSubject("heartbeat", null, null);

    /**
     * Passed as the pre-allocation flag of the ContentServiceContext built in initModelPojo.
     */
    private static final boolean DEFAULT_PRE_ALLOC_IDS = true;


    /**
     * The server manager, will only be accessible after init, cleared after destroy.
     */
    private CachingUserServer _userServer;
    /**
     * Derived from the content filter settings in doInit and passed to the CM server wrapper in
     * initCmStack.
     */
    private int _defaultVersion;
    /**
     * Stays 0 until doInit derives it. It feeds the content cache, the pojo storage context and
     * initCmStack's return value.
     */
    private int _primaryView = 0;
    
    /** The remote repository */    
    private ContentRepository _contentRepository;
    
    /** The CacheTimer repository wrapping the caching repository */    
    private LegacyContentRepositoryTiming _cacheTimingRepository;
    
    /** The ServerTime repository delegating to the remote repository */    
    private LegacyContentRepositoryTiming _serverTimingRepository;    
    
    
    /** Caching repository */
    protected LegacyContentRepositoryCachingManaged _contentCachingRepository;
    
    /** The CM server, will only be accessible after init.*/
    protected ClientCMServerServiceWrapper _cmServer;

    /**
     * Built from the finished CM server wrapper by the client given to setCmClient, and set to
     * null in doDestroy.
     */
    private PolicyCMServer _policyCMServer;
    
    /**
     * Caching layer over PojoManagerImpl, sized by the pojo settings' cache size.
     */
    private PojoManagerCaching _pojoManager;

    /**
     * Built on the same model domain and caching pojo manager, so model and pojo access share one
     * cache.
     */
    private ModelManager _modelManager;
    
    private PolicyModelDomain _policyModelDomain;

    /**
     * Init completed successfully if this is true. It makes sure we have certain info such as
     * all major ids at hand, before we start the server.
     */
    protected volatile boolean _initialized;

    /**
     * Each settings field starts with defaults, can be replaced only in the new state, and is read
     * during doInit. Its getter returns a new instance built from the held one.
     */
    private ContentCacheSettings _contentCacheSettings = new ContentCacheSettings(); 

    private DiskCacheSettings _diskCacheSettings = new DiskCacheSettings();
    
    private ContentFilterSettings _contentFilterSettings = new ContentFilterSettings();

    private AuthenticationAuthorizationCacheSettings _authCacheSettings =
        new AuthenticationAuthorizationCacheSettings();
 
    private TimerSettings _timerSettings = new TimerSettings();

    /**
     * Used for the ServerTimer layer between the cache and the remote repository, while
     * _timerSettings drives the CacheTimer layer.
     */
    private TimerSettings _serverTimerSettings =
        new TimerSettings(true, true);

    /**
     * Read in initModelPojo for the default major name and the pojo cache size.
     */
    private PojoSettings _pojoSettings;
    
    /**
     * Its client cache base dir, when set, supplies the default disk cache location in doInit.
     */
    private CmClientBase.LocalEnvironment _localEnvironment = new CmClientBase.LocalEnvironment();
    
    /**
     * Stays null when the disk settings give no derived-files directory, and then no derived-file
     * statistics beans are registered.
     */
    private DerivedFileCache _derivedFilesCache;

    /**
     * Must be set through setCmClient before init, because initCmStack calls it to build the
     * policy CM server.
     */
    private CmClientBase _cmClient;
    
    /**
     * Passes a fixed status description to the base component and starts with a default
     * PojoSettings; the other settings already have field initialisers.
     */
    public CmClientImplBase(String moduleName, String componentName) {
        super(moduleName, componentName, "Will always be serving when "+
                "initialized, serving from local cache if disconnected.");
        
        _pojoSettings = new PojoSettings();
    }


    /**
     * Return the current instance of {@link PolicyCMServer}. Note that the instance returned
     * should not be saved.
     */
    public PolicyCMServer getPolicyCMServer() throws ApplicationNotRunningException {
        // Checking the state while holding the state-change mutex keeps this read consistent with
        // concurrent start, stop or destroy. The returned object is not guarded after the lock is
        // released.
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
            
            return _policyCMServer;
        }
    }
    
    /**
     *
     * WARNING!!! The CMServer is backed by a constant return value. It will not change
     * if the client is disconnected from Dorvavia(v)! This may lead to behaviour that
     * is not in the spirit of the SiteEngine API but is only provided for backward
     * compatibility. Access the remote repository or the cached {@link ContentRepository}
     * directly instead.
     */
    public CMServer getCMServer() throws ApplicationNotRunningException {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();            
            return _cmServer;
        }
    }
    
    public ContentRepository getContentRepository() throws ApplicationNotRunningException {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
            // Callers get the CacheTimer layer, so reads go through the content cache and are
            // timed and counted there.
            return _cacheTimingRepository;
        }
    }
    
    /**
     * Returns an uncached content repository which access the remote repository directly.
     * WARNING: do not use unless you know what you're doing. 
     */
    public ContentRepository getUncachedContentRepository() throws ApplicationNotRunningException {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
            // Bypasses the content cache but still passes through the ServerTimer layer on the way
            // to the remote repository.
            return _serverTimingRepository;
        }
    }
        
    public PojoManager getPojoManager() throws ApplicationNotRunningException {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
            
            // The caching pojo manager built in initModelPojo.
            return _pojoManager;
        }
    }

    public ModelManager getModelManager() throws ApplicationNotRunningException {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
            
            return _modelManager;
        }
    }

    public PolicyModelDomain getPolicyModelDomain() {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
            // A write-through policy model domain over the policy CM server, set in initModelPojo.
            return _policyModelDomain;
        }
    }
        
    public UserServer getUserServer() throws ApplicationNotRunningException {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
            // The caching user server built in initUserServerStack, which by then also holds the
            // CM server wrapper.
            return _userServer;
        }
    }

    /**
     * Returns an (immutable) copy of the LocalEnvironment configured on the bean.
     * @return A copy of the current localEnvironment
     */
    public CmClientBase.LocalEnvironment getLocalEnvironment() {
        synchronized (getStateChangeMutex()) {
            // No state check here, so the environment can be read in any state, including after
            // destroy.
            return new CmClientBase.LocalEnvironment(_localEnvironment);
        }
    }

    /**
     * Registers a LocalEnvironment on the cm client.
     *
     * @param localEnvironment A lcoal environment to associate with the cm client
     *
     * @throws com.dorvavia.application.IllegalApplicationStateException if the application has already been started.
     * @throws IllegalArgumentException if the supplied parameter is <code>null</code>.
     */
    public void setLocalEnvironment(CmClientBase.LocalEnvironment localEnvironment) throws IllegalApplicationStateException, IllegalArgumentException {
        // The null check runs before the mutex is taken, so a null argument fails with
        // IllegalArgumentException whatever the state.
        ConfigUtil.checkNotNullParam(localEnvironment, "localEnvironment");
        synchronized (getStateChangeMutex()) {
            // Rejects the change once the component has left the new state, so the environment
            // cannot change under a built stack.
            ensureStateNew("localEnvironment");
            _localEnvironment = new CmClientBase.LocalEnvironment(localEnvironment);
            LOG.config("localEnvironment = '" + localEnvironment + "'");
        }
    }

    public void setContentCacheSettings(ContentCacheSettings contentCacheSettings)
        throws IllegalApplicationStateException, IllegalArgumentException {
        ConfigUtil.checkNotNullParam(contentCacheSettings, "contentCacheSettings");
        
        synchronized (getStateChangeMutex()) {
            // Like every settings setter, this accepts changes only in the new state, because
            // doInit reads these values once to size caches and services.
            ensureStateNew("contentCacheSettings");

            _contentCacheSettings = new ContentCacheSettings(contentCacheSettings);
            LOG.config("contentCacheSettings = '" + contentCacheSettings + "'");
        }
    }

    public ContentCacheSettings getContentCacheSettings() {
        synchronized (getStateChangeMutex()) {
            return new ContentCacheSettings(_contentCacheSettings);
        }
    }

    public void setDiskCacheSettings(DiskCacheSettings diskCacheSettings)
        throws IllegalApplicationStateException, IllegalArgumentException {
        ConfigUtil.checkNotNullParam(diskCacheSettings, "diskCacheSettings");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("diskCacheSettings");

            _diskCacheSettings = new DiskCacheSettings(diskCacheSettings);
            LOG.config("diskCacheSettings = '" + diskCacheSettings + "'");
        }
    }

    public DiskCacheSettings getDiskCacheSettings() {
        synchronized (getStateChangeMutex()) {
            return new DiskCacheSettings(_diskCacheSettings);
        }
    }

    public void setContentFilterSettings(ContentFilterSettings contentFilterSettings)
        throws IllegalApplicationStateException, IllegalArgumentException {
        ConfigUtil.checkNotNullParam(contentFilterSettings,
                                     "contentFilterSettings");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("contentFilterSettings");

            _contentFilterSettings =
                new ContentFilterSettings(contentFilterSettings);
            LOG.config("contentFilterSettings = '" + contentFilterSettings + "'");
        }
    }

    public ContentFilterSettings getContentFilterSettings() {
        synchronized (getStateChangeMutex()) {
            return new ContentFilterSettings(_contentFilterSettings);
        }
    }

    public void setAuthenticationAuthorizationCacheSettings(
        AuthenticationAuthorizationCacheSettings authenticationAuthorizationCacheSettings)
        throws IllegalApplicationStateException, IllegalArgumentException {

        ConfigUtil.checkNotNullParam(
            authenticationAuthorizationCacheSettings,
            "authenticationAuthorizationCacheSettings");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("authenticationAuthorizationCacheSettings");

            _authCacheSettings =
                new AuthenticationAuthorizationCacheSettings(
                    authenticationAuthorizationCacheSettings);
            LOG.config("authenticationAuthorizationCacheSettings = '" +
                       authenticationAuthorizationCacheSettings + "'");
        }
    }

    public AuthenticationAuthorizationCacheSettings
        getAuthenticationAuthorizationCacheSettings() {

        synchronized (getStateChangeMutex()) {
            return new AuthenticationAuthorizationCacheSettings (_authCacheSettings);
        }
    }


    public TimerSettings getTimerSettings() {
        synchronized (getStateChangeMutex()) {
            return new TimerSettings(_timerSettings);
        }
    }

    public void setTimerSettings(TimerSettings timerSettings)
        throws IllegalApplicationStateException, IllegalArgumentException {
        ConfigUtil.checkNotNullParam(timerSettings, "timerSettings");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("timerSettings");

            _timerSettings = new TimerSettings(timerSettings);
            LOG.config("timerSettings = '" + timerSettings + "'");
        }
    }

    public TimerSettings getServerTimerSettings() {
        synchronized (getStateChangeMutex()) {
            return new TimerSettings(_serverTimerSettings);
        }
    }

    public void setServerTimerSettings(TimerSettings serverTimerSettings)
        throws IllegalApplicationStateException, IllegalArgumentException {
        ConfigUtil.checkNotNullParam(serverTimerSettings, "serverTimerSettings");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("serverTimerSettings");

            _serverTimerSettings = new TimerSettings(serverTimerSettings);
            LOG.config("serverTimerSettings = '" + serverTimerSettings + "'");
        }
    }

    public void setPojoSettings(PojoSettings pojoSettings)
        throws IllegalApplicationStateException, IllegalArgumentException {
        synchronized (getStateChangeMutex()) {
            ensureStateNew("pojoSettings");

            // Unlike the other setters, this one has no null check before the state check.
            _pojoSettings = new PojoSettings(pojoSettings);

            LOG.config("pojoSettings = '" + pojoSettings + "'");
        }
    }
    
    public PojoSettings getPojoSettings() {
        synchronized (getStateChangeMutex()) {
            return new PojoSettings(_pojoSettings);
        }
    }

    public void readConnectionProperties(ConnectionProperties connectionProperties)
        throws IllegalApplicationStateException,
               ConnectionPropertiesConfigurationException {
        ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");

        // The bean is looked up under this component's module name and the key localEnvironment.
        // When none is configured, the current environment is left as it is.
        CmClientBase.LocalEnvironment localEnvironment = connectionProperties.getBean(
            getModuleName(), "localEnvironment",
            CmClientBase.LocalEnvironment.class);

        if (null != localEnvironment) {
            // Goes through the setter, so this also fails unless the component is still new.
            setLocalEnvironment(localEnvironment);
        }
    }

    /**
     * Valid only after init, because the caching repository is built in initCmStack. The same time
     * value goes first to the cache sync and then to each delegated repository.
     */
    public void heartbeat(long time) {
        _contentCachingRepository.triggerSyncCache(time, HEARTBEATER);

        // Only a delegating remote repository is searched, so a single non-delegating remote
        // repository gets no heartbeat here, even if it implements NeedHeartbeat.
        if (_contentRepository instanceof ContentRepositoryDelegating) {
            ContentRepository[] repositories =
                    ((ContentRepositoryDelegating) _contentRepository).getRepositories();

            for (ContentRepository repository : repositories) {
                if (repository instanceof NeedHeartbeat) {
                    ((NeedHeartbeat) repository).heartbeat(time);
                }
            }
        }
    }

    /**
     * Null before init and whenever no derived-files directory is configured.
     */
    public DerivedFileCache getDerivedFileCache() {
        return _derivedFilesCache;
    }
    
    protected void doInit() throws InitFailedException {
        // With a client cache base dir set, a module-specific directory derived from it becomes
        // the disk cache default. Otherwise the disk cache settings keep their own.
        if (_localEnvironment.getClientCacheBaseDir() != null) {
            File myBaseDir = getModuleBaseDir(_localEnvironment.getClientCacheBaseDir());
            _diskCacheSettings.assignDefaultCacheBaseDirectory(myBaseDir);
        }
        
        LOG.info(getComponentName() + ", diskCacheSettings: " + _diskCacheSettings);
    
        // Registers the settings objects themselves as managed config beans. The server timer and
        // pojo settings are not among them.
        addManagedConfigBeans(
            new Object[] { _contentCacheSettings, _diskCacheSettings,
                           _contentFilterSettings, _authCacheSettings,
                           _timerSettings });

        
        // The default version and the primary view both come from the single default-version
        // setting. They must be set before initCmStack, which passes them to the cache and to the
        // CM server wrapper.
        com.dorvavia.cm.client.impl.DefaultVersionConverter dvc =
            new com.dorvavia.cm.client.impl.DefaultVersionConverter(
                _contentFilterSettings.getDefaultVersion());
        _defaultVersion = dvc.getDefaultVersion();
        _primaryView = dvc.getPrimaryView();

        // Order matters: initCmStack hands the user server to the CM server wrapper, and
        // initModelPojo needs the repositories and the policy CM server that initCmStack sets.
        initUserServerStack();
        initCmStack();
        initModelPojo();
        // Depends only on the disk cache settings.
        initDerivedFilesCache();
        
        // Reads _contentCachingRepository, so it must follow initCmStack.
        addManagedBean(new StandardDescriptiveManagedBean(null,
                _contentCachingRepository.getChangeListUpdateListenerManagerMBean(), DetailLevel.FINE, "ContentCache",
                "ChangeListUpdateListenerManager"));
    }

    private void initDerivedFilesCache() {
    	
    	// Absolute directory from the disk settings. A null value leaves the derived-file cache
    	// unset and registers no statistics beans.
    	File derivedFileCacheDir = _diskCacheSettings.getDerivedFilesCacheDirectoryAbsolute();
    	
		if (null != derivedFileCacheDir) {
    		_derivedFilesCache = new DerivedFileCacheImpl(derivedFileCacheDir);
    		
    		addManagedBean(new StandardDescriptiveManagedBean(null,
    				_derivedFilesCache.getFileServiceStatisticsBean(), DetailLevel.FINE, "DerivedFiles", "FileCache"));

    		addManagedBean(new StandardDescriptiveManagedBean(null,
    				_derivedFilesCache.getDerivedFileStatisticsBean(), DetailLevel.FINE, "DerivedFiles", "ImageGeneration"));
    	}
    }
    
    private void initModelPojo() {
        // The model domain works through the CacheTimer layer, so pojo and model access is cached
        // and timed.
        ModelDomainWithPersistence modelDomain = ModelDomainServiceContentFactory.
                createModelDomain(getCompoundName() + " - model domain", 
                        _cacheTimingRepository, true);

        // Storage context on the primary view, with the default major name from the pojo settings
        // and the pre-allocation flag.
        ContentServiceContext storageCtx = new ContentServiceContext(_primaryView, -1L, 
                _pojoSettings.getDefaultMajorName(), null, DEFAULT_PRE_ALLOC_IDS, 0);
        
        // Pojo layers nest as follows: an internal manager over the model domain and its storage,
        // wrapped by PojoManagerImpl and then by PojoManagerCaching. Input templates are applied
        // through the caching repository's content service.
        PojoManagerInternalImpl pojoManagerInternal = new PojoManagerInternalImpl(
                modelDomain,
                new StorageInServiceContent(_cacheTimingRepository, 
                        modelDomain, storageCtx),
                new PojoStoreUtilImpl<>(), new PojoAnnotationInputTemplateProcessor(new InputTemplateApplicator(_contentCachingRepository.getContentService())));
        PojoManagerImpl pojoManagerImpl = new PojoManagerImpl(pojoManagerInternal);
        _pojoManager = new PojoManagerCaching(pojoManagerImpl, _pojoSettings.getCacheSize());
        
        // The model manager shares the model domain and the caching pojo manager built just above.
        _modelManager = new ModelManagerOnPojoManager(modelDomain, _pojoManager); 

        addManagedBeans(new StandardDescriptiveManagedBean[] {
            new StandardDescriptiveManagedBean(
                    null,
                    _pojoManager.getCacheStatistics(), DetailLevel.FINE,
                    "PojoManager", "PojoCache"),
            new StandardDescriptiveManagedBean(
                    null,
                    pojoManagerInternal.getWeakMapStatistics(),
                    DetailLevel.FINE, "PojoManager", "PojoManagerWeakReferences")
        });

        // Registers a summary of the same cache statistics at INFO level, under the same names as
        // the FINE bean above.
        addManagedBeans(new StandardDescriptiveManagedBean[] {
            new StandardDescriptiveManagedBean(
                    null,
                    new PojoManagerCaching.PojoCacheSummary(_pojoManager.getCacheStatistics()),
                    DetailLevel.INFO, "PojoManager", "PojoCache")
        });
        
        // Wraps _policyCMServer, which initCmStack must already have set, and then points the
        // domain at the pojo model domain.
        PolicyCMServerModelDomainWrite policyModelDomain = new PolicyCMServerModelDomainWrite(_policyCMServer, "modelDomain");
        policyModelDomain.setUnderlyingDomain(modelDomain);
        _policyModelDomain = policyModelDomain;
        
        CollectionStatistics cacheStatistics = policyModelDomain.getCacheStatistics();
        
        // The policy domain may report no cache statistics, and then no bean is registered.
        if (cacheStatistics != null) {
            addManagedBean(new StandardDescriptiveManagedBean(
                        null, cacheStatistics,  DetailLevel.FINE, "siteengine", "PolicyModelCache"));
        }
    }

    /**
     * @return the primary view
     */
    private int initCmStack() {
        // The subclass hook creates the remote repository, and every later layer wraps it.
        _contentRepository = initRemoteRepository();
        
        // Builds the ServerTimer, caching and CacheTimer layers in one call. This instance serves
        // as the ServiceControl for the cache.
        RepositoryStack repositoryStack = setupContentRepositoryStack(_contentRepository, getComponentName(), this, _primaryView, _contentCacheSettings, _diskCacheSettings, _timerSettings, _serverTimerSettings);
        
        _contentCachingRepository = repositoryStack.getContentCachingRepository();
        _cacheTimingRepository = repositoryStack.getCacheTimingRepository();
        _serverTimingRepository = repositoryStack.getServerTimingRepository();

        addManagedBeans(repositoryStack.getManagedBeans());

        // Reference filters are added before content-and-metadata filters. A null array adds
        // nothing.
        ContentListFilterChain filterChain = new ContentListFilterChain();

        ContentReferenceFilter[] contentReferenceFilters =
            _contentFilterSettings.getContentReferenceFilters();

        if (contentReferenceFilters != null) {
            for (int i = 0; i < contentReferenceFilters.length; i++) {
                filterChain.addFilter(contentReferenceFilters[i]);
            }
        }

        ContentAndReferenceMetaDataFilter[] contentAndMetaDataFilters =
            _contentFilterSettings.getContentAndMetaDataFilters();

        if (contentAndMetaDataFilters != null) {
            for (int i = 0; i < contentAndMetaDataFilters.length; i++) {
                filterChain.addFilter(contentAndMetaDataFilters[i]);
            }
        }

        // Content filters stay outside the chain and go to the wrapper as a list. Arrays.asList
        // gives a fixed-size view of the array, and a missing array becomes an empty list.
        ContentFilter[] cf = _contentFilterSettings.getContentFilters();
        List<ContentFilter> contentFilters;
        
        if (cf != null) {
            contentFilters = Arrays.asList(cf);
        } else {
            contentFilters = new ArrayList<ContentFilter>();
        }
        
        // The wrapper sits on the CacheTimer layer, so legacy CM calls are cached. The permission
        // cache time is scaled by 1000, so 300 becomes 300000, and the disconnected-permission
        // rule is parsed from its config string.
        _cmServer = new ClientCMServerServiceWrapper(
            _cacheTimingRepository, _userServer, null, filterChain,
            contentFilters, _defaultVersion,
            _authCacheSettings.getMaxPermissionCacheTime()*1000L,
            DisconnectedPermission
                .fromConfigString(_authCacheSettings
                                      .getGrantPermissionWhenDisconnected()),
            this);
        
        addManagedBeans(_cmServer.getManagedBeans());

        // Links the user server back to the CM server. Only then is the policy CM server built
        // from the finished wrapper by the client set through setCmClient.
        _userServer.setCMServer(_cmServer);
        _policyCMServer = _cmClient.createPolicyCMServer(_cmServer);
        
        // CMSummaryMBean reads the cache, policy, user and CM server fields in its constructor, so
        // it must be created after all of them are set.
        addManagedBean(new StandardDescriptiveManagedBean(null, new CMSummaryMBean(), DetailLevel.SUMMARY, null, "CMCacheSummary"));
        
        // Returns the primary view computed in doInit unchanged.
        return _primaryView;
    }
    
    /**
     * Static, so a stack can be built without a component instance. Layers run remote, then
     * ServerTimer, then caching, then CacheTimer, and the managed beans of all three built layers
     * are gathered into the returned RepositoryStack.
     */
    public static RepositoryStack setupContentRepositoryStack(
        ContentRepository contentRepository, String componentName, ServiceControl serviceControl, int primaryView,
        ContentCacheSettings contentCacheSettings,
        DiskCacheSettings diskCacheSettings,
        TimerSettings cacheTimerSettings, TimerSettings serverTimerSettings) {
        // Create the ServerTime repository delegating to the remote repository
        LegacyContentRepositoryTiming serverTimingRepository = new LegacyContentRepositoryTiming(
                contentRepository, null, "ServerTimer", serverTimerSettings.isMeasureTime(), serverTimerSettings
                .isCountRequests());

        RepositoryStack repositoryStack = new RepositoryStack();
        
        LegacyContentRepositoryCachingManaged contentCachingRepository;
            
        // Intervals and timeouts are scaled by 1000 here while sizes pass unscaled. For example, a
        // refresh interval of 60 becomes 60000, and the lock and files timeouts are scaled the
        // same way.
        try {
            contentCachingRepository =
                new LegacyContentRepositoryCachingManaged(
                    serverTimingRepository, serviceControl, "ContentCache",
                    primaryView,
                    contentCacheSettings.getContentMemoryCacheSize(),
                    -1L,
                    contentCacheSettings.getLookupMemoryCacheSize(),
                    -1L,
                    contentCacheSettings.getContentCacheRefreshInterval() *
                        1000L,
                    diskCacheSettings
                        .getContentCacheDirectoryAbsolute(),
                    contentCacheSettings.getMaxPersistentVersions(),
                    contentCacheSettings.getExternalIdMemoryCacheSize(),
                    -1L,
                    true,
                    contentCacheSettings
                        .getLockMemoryCacheSize(),
                    contentCacheSettings
                        .getLockMemoryCacheTimeout() * 1000L,
                    diskCacheSettings.getFilesCacheDirectoryAbsolute(),
                    contentCacheSettings.getFilesDiskCacheTimeout() * 1000L,
                    contentCacheSettings.getFileInfoMemoryCacheSize(),
                    FilenameEncoding.valueOf(diskCacheSettings.getFilenameEncoding()),
                    contentCacheSettings.getWorkflowMemoryCacheSize());

                } catch (IOException ioe) {
                    throw new InitFailedException(componentName + " failed to create persistent ContentRepositoryCaching", ioe);
                }
    
                // The CacheTimer layer is given the server timing layer alongside the cache it
                // wraps.
                LegacyContentRepositoryTiming cacheTimingRepository =
                    new LegacyContentRepositoryTiming(
                        contentCachingRepository, serverTimingRepository,
                        "CacheTimer", cacheTimerSettings.isMeasureTime(),
                        cacheTimerSettings.isCountRequests());

                repositoryStack.setCacheTimingRepository(cacheTimingRepository);
                repositoryStack.setServerTimingRepository(serverTimingRepository);
                repositoryStack.setContentCachingRepository(contentCachingRepository);
                
                repositoryStack.addManagedBeans(contentCachingRepository.getDetailedManagedBeans());
                repositoryStack.addManagedBeans(cacheTimingRepository.getManagedBeans());
                repositoryStack.addManagedBeans(serverTimingRepository.getManagedBeans());

                return repositoryStack;
            }

    /**
     * Override this method in sub classes to create the remote content repository according
     * to the environment configured.
     */
    protected abstract ContentRepository initRemoteRepository();
 
    private void initUserServerStack() {
    	// The default client name joins the scrambled application name with the scrambled
    	// hostname. It is used only when the auth settings give no client name.
    	String scrambledHostname = _application.getHostname().getScrambled();
    	
    	Hostname nameScrambler = new Hostname(_application.getName());
    	
    	String defaultClientName = nameScrambler.getScrambled() + scrambledHostname;

        // Subclass hook supplying the remote user service that everything below wraps.
        UserService ejbUserService = initRemoteUserService();

        TimingControlMBean ejbUserServiceTimingBean =
            new TimingControlMBeanImpl(true, true);

        String userServiceName = "ServerTimerUserService";
        
        // Wraps the remote user service in a timing proxy controlled by the TimingControlMBean
        // created just above.
        UserService ejbUserServiceServerTiming =
            (UserService) ProxyTiming.createTimedService(
                UserService.class, ejbUserService,
                userServiceName, null, null,
                null, ejbUserServiceTimingBean);
        
        // The proxy is cast to ProxyImplProvider to reach its ProxyTiming handler, whose managed
        // beans are registered under the ServerTimerUserService name.
        ProxyTiming proxyImpl = (ProxyTiming) ((ProxyImplProvider) ejbUserServiceServerTiming).getProxyImpl();

        DescriptiveManagedBean[] beans = proxyImpl.getManagedBeans(null,
        		DetailLevel.FINE, userServiceName);
        
        addManagedBeans(beans);

        // A second bean exposes the timing control itself under the same service name.
        beans = new DescriptiveManagedBean[] {
            new StandardDescriptiveManagedBean(
                    TimingControlMBean.class,
                    ejbUserServiceTimingBean, DetailLevel.FINE,
                    userServiceName, "TimerControl") };

        addManagedBeans(beans);

        // Every cache time and interval from the auth settings is scaled by 1000, so a user cache
        // timeout of 60 becomes 60000. Sizes pass unscaled, and this instance is passed in last.
        _userServer = new CachingUserServer(
                        ejbUserServiceServerTiming,
                        _authCacheSettings.getSessionKeyMaxCacheTime() * 1000L,
                        _authCacheSettings.getSessionKeyRenewalTime() * 1000L,
                        false, _application.getName(),
                        _authCacheSettings.getClientName() != null ?
                            _authCacheSettings.getClientName() : 
                            		defaultClientName,
                         _authCacheSettings.getUserCacheTimeout() * 1000L,
                         _authCacheSettings.getUserCacheSize(),
                         _authCacheSettings.getGroupCacheTimeout() * 1000L,
                         _authCacheSettings.getGroupCacheSize(),
                         _authCacheSettings.getGroupDataRefreshInterval() * 1000L,
                         _authCacheSettings.getAclCacheTimeout() * 1000L,
                         _authCacheSettings.getAclCacheSize(),
                         _authCacheSettings.getAclDataRefreshInterval() * 1000L,
                         this);

        addManagedBeans(_userServer.getManagedBeans());
    }

    /**
     * Override this method in sub classes to create the remotely accessible user service
     * according to the environment configured.
     */
    protected abstract UserService initRemoteUserService();
        
    /**
    * Initialise the configuration info of the CMS server, such as majors.
    */
    protected void initMajorInfo() {
        // Refreshes majors in the cache first, then lets the CM server wrapper load its handled
        // majors. _initialized is set only if both succeed, and doStartServing checks it.
        _contentCachingRepository.refreshMajorsFromServer();

        try {
            _cmServer.initHandledMajors();
        } catch (CMSServerException e) {
            // Rethrown as CMSServiceUnavailableException with the same status code, so
            // _initialized stays false and serving cannot start.
            throw new CMSServiceUnavailableException(e.getStatusCode(),
                "Could not init majors, need handled majors to start serving.", e);
        }

        _initialized = true;
    }
           
    protected void doDestroy() {
        // Drops the policy CM server and user server references, then closes the cache. A close
        // failure is logged rather than thrown, so destroy still completes.
        _policyCMServer = null;
        _userServer = null;
        
        try {
            // The null check covers a destroy after an init that failed before the cache was
            // built.
            if (_contentCachingRepository != null) {
                _contentCachingRepository.close();
            }
        } catch (IOException ioe) {
            LOG.log(Level.SEVERE, "Could not close cache - files " +
                "will remain locked.", ioe);
        }
    }

    protected abstract void doConnect() throws Exception;

    
    protected void doDisconnect() {
        // Only records the disconnected state. The built services and caches stay in place and
        // serving is not stopped.
        setDisconnected();
    }

    protected void doStartServing() {
        // Only serve once the major infos have been loaded.
        if (_initialized) {
            setServing();
        }
    }
    
    protected void doStopServing() {
        setNotServing();
    }
    
    /**
     * Needed to be implemented since we need full capacity
     * even while disconnected.
     */
    protected boolean needConnectToServe() {
        return false;
    }
    
    /**
     * Implementation of ServiceControlStatusProvider.
     */
    public boolean isProxyConnected() {
        // Mirrors isConnected for users of the ServiceControlStatusProvider interface.
        return isConnected();
    }
    
    /**
     * Sets the state to disconnected.
     * @return A new ServiceNotAvailable exception containing the throwable given to
     * this method together with some information in its message.
     */
    public ServiceNotAvailableException setDisconnectedDueToFailure(Throwable throwable) {
        // Marks the component disconnected and logs a warning, then returns the exception instead
        // of throwing it, so the caller decides whether to throw. The message includes this
        // component's string form.
        setDisconnected();

        String msg = "Communication failure for " + getCompoundName() +
            " status is now " + this + ".";

        LOG.log(Level.WARNING, msg, throwable);

        return new ServiceNotAvailableException(msg, throwable);
    }

    /**
     * Combines the content cache, policy cache, legacy CM server and user server cache statistics
     * into one view. It captures its source beans once, when it is constructed.
     */
    public class CMSummaryMBean {
        ContentRepositoryCaching.CacheSummaryMBean _repBean;
        PolicyCMServerBase.PolicyCacheInspection _policyBean;
        CachingUserServer.UserServerCacheManagerMBean _userBean;
        ClientCMServerServiceWrapper.SummaryBean _legacyCMBean;
        
        public CMSummaryMBean() {
            _repBean = _contentCachingRepository.getCacheSummaryMBean();
            // Only a PolicyCMServerBase offers cache inspection. Otherwise the policy part counts
            // as zero in both sums.
            if (_policyCMServer instanceof PolicyCMServerBase) {
                _policyBean = ((PolicyCMServerBase) _policyCMServer).getPolicyCacheInspectionMBean();
            } else {
                _policyBean = null;
            }
            _userBean = _userServer.getUserServerCacheManagerMBean();
            _legacyCMBean = _cmServer.getSummaryMBean();
        }
        
        /**
         * Whether cache refresh is enabled. If the value is false this bean can be used with the
         * {@link #getTimeOfLastCacheSync()} bean in order to get an
         * indication of the staleness of the cache.
         */
        public boolean getCacheRefreshEnabled() {
            return _repBean.getCacheRefreshEnabled();
        }
        
        public Date getTimeOfLastCacheSync() {
            return _repBean.getTimeOfLastCacheSync();
        }
        
        /**
         * Weighted mean of each cache's hit percentage by its access count, over the total from
         * getNumberOfMemoryAccesses. Example: content cache at 90 percent of 100 accesses and ACL
         * cache at 50 percent of 100 hits plus misses, the rest zero, gives (9000 + 5000) / 200 =
         * 70. With every counter at zero the quotient is NaN, which Math.round turns into 0.
         */
        public int getMemoryHitPercentage() {
            double percent = (double) (_repBean.getMemoryHitPercentage() * _repBean.getNumberOfMemoryAccesses() +
                (_policyBean == null ? 0L : (_policyBean.getTotalHitPercentage() * _policyBean.getNumberOfAccesses())) +
                _legacyCMBean.getHitPercentage() * _legacyCMBean.getNumberOfAccesses() + 
                _userBean.getAclCacheHitPercentage() * (_userBean.getAclCacheHitCounter() + _userBean.getAclCacheMissCounter()) +
                _userBean.getUserCacheHitPercentage() * (_userBean.getUserCacheHitCounter() + _userBean.getUserCacheMissCounter()) + 
                _userBean.getGroupCacheHitPercentage() * (_userBean.getGroupCacheHitCounter() + _userBean.getGroupCacheMissCounter())) / 
                getNumberOfMemoryAccesses();
            return (int) Math.round(percent);
        }

        public long getDiskFileSize() throws IOException {
            return _repBean.getDiskFileSize();
        }
        
        /**
         * Sums the same counters used as weights above. User caches count hits plus misses, and
         * the policy part is zero when no inspection bean exists.
         */
        protected long getNumberOfMemoryAccesses() {
            return _repBean.getNumberOfMemoryAccesses() + 
                (_policyBean == null ? 0L : _policyBean.getNumberOfAccesses()) + 
                _legacyCMBean.getNumberOfAccesses() +
                _userBean.getAclCacheHitCounter() + _userBean.getAclCacheMissCounter() +
                _userBean.getUserCacheHitCounter() + _userBean.getUserCacheMissCounter() +
                _userBean.getGroupCacheHitCounter() + _userBean.getGroupCacheMissCounter();
        }
    }

    /**
     * Each call builds a new factory bound to the application and registers that factory's managed
     * beans.
     */
    public PolicyFactory createPolicyFactory() {
        PolicyFactoryDependencyInjecting policyFactory =
            new PolicyFactoryDependencyInjecting(_application);
        addManagedBeans(policyFactory.getManagedBeans());
        
        return policyFactory;
    }

    /**
     * Must be called before init, because initCmStack uses this client to create the policy CM
     * server.
     */
    public void setCmClient(CmClientBase cmClientBase) {
        _cmClient = cmClientBase;
    }
    
    /**
     * Should be run during startup to check that we are able to connect
     * to the remote service and also to make sure our client and the server are using the identical
     * product version.
     * 
     * @param client the remote client giving access to the installation management service
     * @throws ProductVersionMissmatchException if the client and server versions differ
     */
    protected void checkConnectionAndClientVersion(InstallationManagementServiceRemoteClient client) throws Exception {
        // The handle is dropped in the finally block whether the versions match, differ or the
        // remote call fails.
        InstallationManagementService installationManagementService = (InstallationManagementService) client.getRemoteHandle();

        try {
            ProductVersion serverVersion = installationManagementService.getServerVersion(true);
    
            // The server version must equal ProductVersion.CODE. Any difference throws
            // ProductVersionMissmatchException, and a failing remote call propagates unchanged.
            if (!ProductVersion.CODE.equals(serverVersion)) {
                throw new ProductVersionMissmatchException("The Dorvavia version of this CM client (" + ProductVersion.CODE +
                    ") does not match the server version (" + serverVersion + "), they have to match to allow a connect.");
            }
        } finally {
            client.dropRemoteHandle(installationManagementService);
        }
    }
    
    /**
     * Every concrete subclass must still implement this, although it is deprecated.
     */
    @Deprecated
    public abstract UserService getUserService();
}
