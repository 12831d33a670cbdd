/*
 * Public CM client that forwards its getters, setters and lifecycle calls to an implementation
 * object held in _impl, which is assigned outside this class, as CmClientFacade's constructors do.
 * The class itself adds only three things: the identity check in init, the back-reference it hands
 * to the implementation before initialization, and the assembly of the policy CM server over a
 * given CM server. Settings objects such as cache, filter, timer and POJO settings are read and
 * written through the implementation. Heartbeats and component names are likewise passed straight
 * through.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.NeedHeartbeat;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.impl.PolicyCMServerExtended;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.model.pojo.cm.PojoSettings;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

import java.io.File;

/**
 * CM client. The documentation for the {@link CmClient} interface
 * discusses the capabilities of the client.
 * <p>
 * The CM Client is implemented as an
 * {@link com.dorvavia.application.ApplicationComponent application component}
 * and must be initialized by the application that contains it before use.
 * All work is delegated to an implementation object.
 * </p>
 */

@PublicApi
public class CmClientBase implements CmClient, NeedHeartbeat
{

    public final static String DEFAULT_MODULE_NAME = "cm";
    public final static String DEFAULT_COMPONENT_NAME = "client";
    /**
     * Evaluates to "cm_client" from the two defaults above.
     */
    public final static String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_" + DEFAULT_COMPONENT_NAME;
  
    /**
     * Contains the actual implementation of the {@link CmClient}
     * methods. Delegated to by CmClientBase.
     */
    CmClientImplBase _impl; 

    /**
     * Local environment of the client; it holds only the directory allowed for on-disk client-side
     * caches, which stays null until set.
     */
    public static class LocalEnvironment
    {
        File _clientCacheBaseDir;

        public LocalEnvironment()
        {
        }

        /**
         * Copies the directory reference from toCopy, which must not be null.
         */
        public LocalEnvironment(LocalEnvironment toCopy)
        {
            _clientCacheBaseDir = toCopy.getClientCacheBaseDir();
        }

        /** 
         * Sets where the CM client is allowed to store on-disk 
         * client-side caches.
         *
         * @accessor getClientCacheBaseDir()
         */
        public void setClientCacheBaseDir(File dir)
        {
            _clientCacheBaseDir = dir;
        }

        public File getClientCacheBaseDir()
        {
            return _clientCacheBaseDir;
        }

        @Override
        public String toString()
        {
            // With no directory set this prints <clientCacheBaseDir='null'>.
            return "<clientCacheBaseDir='" + _clientCacheBaseDir + "'>";
        }
    }
    
    /**
     * Read-only view over a CollectionStatistics, exposing its size, hit percentage and total
     * access count.
     */
    static class PojoCacheSummary
    {
        private CollectionStatistics _stats;
        public PojoCacheSummary(CollectionStatistics stats) 
        {
            this._stats = stats;
        }
        
        public int getCacheSize() 
        { 
            return _stats.getSize(); 
        }
        
        public int getCacheHitPercentage() 
        { 
            return _stats.getHitPercentage(); 
        }
        
        public long getCacheNumberOfAccess() 
        { 
            // Accesses are hits plus misses, so 80 hits and 20 misses report 100.
            return _stats.getHits()+_stats.getMisses(); 
        }
    }

    @Override
    public PolicyCMServer getPolicyCMServer() throws ApplicationNotRunningException
    {
        return _impl.getPolicyCMServer();
    }

    @Override
    public CMServer getCMServer() throws ApplicationNotRunningException
    {
        return _impl.getCMServer();
    }

    @Override
    public ContentRepository getContentRepository()
            throws ApplicationNotRunningException
    {
        return _impl.getContentRepository();
    }

    /**
     * Not declared in CmClient; exposes the implementation's uncached repository alongside
     * getContentRepository.
     */
    public ContentRepository getUncachedContentRepository()
            throws ApplicationNotRunningException
    {
        return _impl.getUncachedContentRepository();
    }

    @Override
    public PojoManager getPojoManager() throws ApplicationNotRunningException
    {
        return _impl.getPojoManager();
    }

    @Override
    @Deprecated
    public ModelManager getModelManager() throws ApplicationNotRunningException
    {
        return _impl.getModelManager();
    }

    @Override
    @Deprecated
    public PolicyModelDomain getPolicyModelDomain()
            throws ApplicationNotRunningException
    {
        return _impl.getPolicyModelDomain();
    }

    @Override
    public UserServer getUserServer() throws ApplicationNotRunningException
    {
        return _impl.getUserServer();
    }

    public LocalEnvironment getLocalEnvironment()
    {
        return _impl.getLocalEnvironment();
    }

    public void setLocalEnvironment(LocalEnvironment localEnvironment)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        // Setters like this one do no checks here; the declared IllegalApplicationStateException
        // and IllegalArgumentException can only come from the implementation.
        _impl.setLocalEnvironment(localEnvironment);
    }

    public ContentCacheSettings getContentCacheSettings()
    {
        return _impl.getContentCacheSettings();
    }

    public void setContentCacheSettings(
            ContentCacheSettings contentCacheSettings)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setContentCacheSettings(contentCacheSettings);
    }

    public DiskCacheSettings getDiskCacheSettings()
    {
        return _impl.getDiskCacheSettings();
    }

    public void setDiskCacheSettings(DiskCacheSettings diskCacheSettings)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setDiskCacheSettings(diskCacheSettings);
    }

    public ContentFilterSettings getContentFilterSettings()
    {
        return _impl.getContentFilterSettings();
    }

    public void setContentFilterSettings(
            ContentFilterSettings contentFilterSettings)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setContentFilterSettings(contentFilterSettings);
    }

    public AuthenticationAuthorizationCacheSettings getAuthenticationAuthorizationCacheSettings()
    {
        return _impl.getAuthenticationAuthorizationCacheSettings();
    }

    public void setAuthenticationAuthorizationCacheSettings(
            AuthenticationAuthorizationCacheSettings authenticationAuthorizationCacheSettings)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setAuthenticationAuthorizationCacheSettings(authenticationAuthorizationCacheSettings);
    }

    public TimerSettings getTimerSettings()
    {
        return _impl.getTimerSettings();
    }

    public void setTimerSettings(TimerSettings timerSettings)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setTimerSettings(timerSettings);
    }

    public TimerSettings getServerTimerSettings()
    {
        return _impl.getServerTimerSettings();
    }

    public void setServerTimerSettings(TimerSettings serverTimerSettings)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setServerTimerSettings(serverTimerSettings);
    }

    @Deprecated
    public PojoSettings getPojoSettings()
    {
        return _impl.getPojoSettings();
    }

    @Deprecated
    public void setPojoSettings(PojoSettings pojoSettings)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setPojoSettings(pojoSettings);
    }

    @Override
    public void readConnectionProperties(
            ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException
    {
        // Reading of connection properties is done entirely by the implementation.
        _impl.readConnectionProperties(connectionProperties);
    }

    /**
     * Creates the {@link com.dorvavia.cm.policy.PolicyCMServer} on top of
     * the given CM server.
     */
    protected PolicyCMServer createPolicyCMServer(CMServer legacyWrapper)
    {
        // The policy memory cache size is taken from the current content cache settings, so those
        // settings must be in place before this runs.
        PolicyCMServerExtended policyCMServer = new PolicyCMServerExtended(
                legacyWrapper,
                getContentCacheSettings().getPolicyMemoryCacheSize());

        // The server gets this object, not the implementation, as its CM client, and its policy
        // factory from the implementation.
        policyCMServer.setCmClient(this);
        policyCMServer.setPolicyFactory(_impl.createPolicyFactory());

        // The server's managed beans are handed to the implementation, which collects them with
        // its own.
        _impl.addManagedBeans(policyCMServer.getManagedBeans());

        return policyCMServer;
    }

    @Override
    public void heartbeat(long at)
    {
        _impl.heartbeat(at);
    }

    @Override
    public String toString()
    {
        // Prints the compound name, so toString also depends on _impl being set.
        return getCompoundName();
    }

    @Override
    public boolean init(final Application application)
            throws IllegalArgumentException, InitFailedException
    {
        // Rejects a null application before anything is forwarded.
        if (application == null)
            throw new IllegalArgumentException("Null application not allowed.");

        final ApplicationComponent component = application
                .getApplicationComponent(getCompoundName());

        // This compares identity, not equality: the application must return this very instance for
        // its compound name, so a different instance registered under that name fails here.
        if (component != this)
        {
            throw new IllegalArgumentException(
                    "Application does not contain this ApplicationComponent ('"
                            + this + "').");
        }
        // The back-reference is set before init so the implementation can reach this client while
        // it initializes.
        _impl.setCmClient(this);
        return _impl.init(application);
    }

    @Override
    public boolean destroy()
    {
        return _impl.destroy();
    }

    @Override
    public String getComponentName()
    {
        return _impl.getComponentName();
    }

    @Override
    public String getCompoundName()
    {
        return _impl.getCompoundName();
    }

    @Override
    public String getModuleName()
    {
        return _impl.getModuleName();
    }

    @Override
    public ApplicationComponentControl getServiceControl()
    {
        // Returns the implementation itself, so service control acts directly on it rather than
        // through this object.
        return _impl;
    }
}
