/*
 * Lifecycle component that turns an adapting content repository into a served, timed repository
 * with managed beans. The main client and the settings are stored under the state-change mutex,
 * and only while the component is new. doInit checks them, links the main client into the adapting
 * repository, wraps it first in service control and then in timing, and registers the beans.
 * getContentRepository hands out the timing layer only while running. Heartbeats run on a single
 * background thread, at most one at a time, and doDestroy closes a Closeable adapter and stops
 * that thread.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.adapter.AdaptingContentRepositorySettingsMBean;
import com.dorvavia.cm.adapter.ContentRepositoryAdapter;
import com.dorvavia.cm.adapter.ContentRepositoryAdapterManaged;
import com.dorvavia.cm.adapter.ContentRepositoryAdapting;
import com.dorvavia.cm.adapter.MBeanDeclarationTransport;
import com.dorvavia.cm.adapter.MBeanInstantiationException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.throttle.ProxyThrottle;
import com.dorvavia.service.cm.throttle.ThrottleSettings;
import com.dorvavia.service.cm.timing.ContentRepositoryTiming;
import com.dorvavia.service.cm.timing.ProxyImplProvider;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdaptingContentRepositoryClientInternal extends ApplicationComponentImpl implements ServiceControlStatusProvider, FailureHandler {
    private static final Logger LOG = LogUtil.getLog();

    private ContentRepositoryClient _mainRepositoryClient;
    private AdaptingRepositoryClientSettings _adaptingRepositorySettings;
    private ContentRepositoryAdapting _adaptingRepository;

    /**
     * One worker thread, so heartbeat work never runs on the caller's thread and two heartbeat
     * tasks never run at once; doDestroy shuts it down.
     */
    private ExecutorService _heartbeatExecutor = Executors.newSingleThreadExecutor();
    /**
     * The most recently submitted heartbeat task; it stays null until the first heartbeat, and
     * isReadyForHeartbeat reads it.
     */
    private Future<?> _heartbeat;

    /**
     * Set by doInit to the outermost wrapper: timing, then service control, then the adapting
     * repository.
     */
    ContentRepository _contentRepository;

    public AdaptingContentRepositoryClientInternal(String moduleName, String componentName)
            throws IllegalArgumentException {
        super(moduleName, componentName, "Will always be serving when initialized, serving from local cache if disconnected.");

        // The default settings carry no repository, so doInit fails unless
        // setAdaptingRepositorySettings supplies one first.
        _adaptingRepositorySettings = new AdaptingRepositoryClientSettings();
    }

    public void useMainContentRepositoryClient(ContentRepositoryClient mainRepositoryClient)
            throws IllegalApplicationStateException {
        synchronized (getStateChangeMutex()) {
            // Because of this guard, the main client can no longer be swapped once the component
            // has left its new state.
            ensureStateNew("useMainContentRepository");

            ConfigUtil.checkNotNullParam(mainRepositoryClient, "mainRepositoryClient");
            _mainRepositoryClient = mainRepositoryClient;
        }
    }

    public AdaptingRepositoryClientSettings getAdaptingRepositorySettings() {
        synchronized (getStateChangeMutex()) {
            // Hands out a copy so callers cannot change the stored settings; the copy shares the
            // same repository object.
            return new AdaptingRepositoryClientSettings(_adaptingRepositorySettings);
        }
    }

    public void setAdaptingRepositorySettings(AdaptingRepositoryClientSettings adaptingRepositorySettings)
            throws IllegalApplicationStateException, IllegalArgumentException {
        // The null check runs before taking the mutex, and a copy is stored so later changes to
        // the caller's object have no effect.
        ConfigUtil.checkNotNullParam(adaptingRepositorySettings, "adaptingRepositorySettings");
        synchronized (getStateChangeMutex()) {
            ensureStateNew("setAdaptingRepositorySettings");
            _adaptingRepositorySettings = new AdaptingRepositoryClientSettings(adaptingRepositorySettings);
            LOG.config("adaptingRepositorySettings = '" + _adaptingRepositorySettings + "'");
        }
    }

    @Override
    public ServiceNotAvailableException handleFailure(Object implementor, Throwable throwable) {
        return null;
    }

    @Override
    public boolean isProxyConnected() {
        // Reports the serving state, not the raw connection state.
        return isServing();
    }

    @Override
    protected void doInit() throws InitFailedException {
        // All checks run before any wiring or bean registration, so a failed init leaves no beans
        // behind.
        _adaptingRepository = _adaptingRepositorySettings.getRepository();

        if (_adaptingRepository == null) {
            throw new InitFailedException("No repository configured for '" + getCompoundName() + "'.");
        }

        if (_adaptingRepository.getAdapter() == null) {
            throw new InitFailedException("Missing adapter configuration for '" + getCompoundName() + "'.");
        }

        if (_adaptingRepository.getSettings() == null) {
            throw new InitFailedException("Missing settings (e.g. major info and security parent) for '" + getCompoundName() + "'.");
        }

        if (_mainRepositoryClient == null) {
            throw new InitFailedException("No main repository client configured for '" + getCompoundName() + "'.");
        }

        // Must come before the wrappers are built, since they wrap this same repository object.
        _adaptingRepository.useMainContentRepository(_mainRepositoryClient);

        ContentRepositoryServiceControlled contentRepositoryControlled;

        try {
            // repository with service control: is always serving when initialized
            contentRepositoryControlled = new ContentRepositoryServiceControlled(_adaptingRepository, this,
                    this, getCompoundName(), true);
            contentRepositoryControlled.setMajorService(_adaptingRepository.getMajorService());
            contentRepositoryControlled.setManagementService(_adaptingRepository.getManagementService());
        } catch (NoSuchMethodException e) {
            throw new InitFailedException("Failed to init repository", e);
        }

        // timing, service control
        ContentRepositoryTiming contentRepositoryTiming = new ContentRepositoryTiming(contentRepositoryControlled,
                null, "Timing", true, true);
        // Registers the timing layer's own beans, then publishes the timing layer as the
        // repository that callers receive.
        addManagedBeans(contentRepositoryTiming.getManagedBeans());
        _contentRepository = contentRepositoryTiming;

        ContentRepositoryAdapter adapter = _adaptingRepository.getAdapter();

        // A throttle bean is added only when the adapter object itself implements
        // ThrottleSettings.
        if (adapter instanceof ThrottleSettings) {
            addManagedBean(new StandardDescriptiveManagedBean(ThrottleSettings.class, adapter, DetailLevel.INFO, null, "Throttle"));
        }

        addManagedBean(new StandardDescriptiveManagedBean(AdaptingContentRepositorySettingsMBean.class,
                _adaptingRepository.getSettings(), DetailLevel.CONFIG, null, "AdapterSettings"));

        // Unwraps proxy, then throttle, then the raw adapter to collect the MBeans it declares; if
        // any layer has another type, no adapter beans are added.
        if (adapter instanceof ProxyImplProvider) {
            Object proxyImpl = ((ProxyImplProvider) adapter).getProxyImpl();

            if (proxyImpl instanceof ProxyThrottle) {
                Object rawAdapter = ((ProxyThrottle) proxyImpl).getService();

                if (rawAdapter instanceof ContentRepositoryAdapterManaged) {
                    List<DescriptiveManagedBean> adapterBeans = new ArrayList<DescriptiveManagedBean>();

                    try {
                        MBeanDeclarationTransport[] transports = ((ContentRepositoryAdapterManaged) rawAdapter).getMBeanDeclarations();

                        for (MBeanDeclarationTransport transport : transports) {
                            adapterBeans.add(new StandardDescriptiveManagedBean(transport.getMBeanInterface(), transport.getImplementation(),
                                    transport.getDetailLevel(), null, transport.getName()));
                        }

                        // Registers only when at least one declaration was converted.
                        if (adapterBeans.size() > 0) {
                            addManagedBeans(adapterBeans.toArray(new DescriptiveManagedBean[adapterBeans.size()]));
                        }
                    } catch (MBeanInstantiationException e) {
                        LOG.log(Level.WARNING, "Error while getting MBean declarations from managed content repository adapter.", e);
                    }
                }
            }
        }
    }

    @Override
    protected void doDestroy() {
        // _adaptingRepository can be null if the settings had no repository when doInit failed.
        if (_adaptingRepository != null && _adaptingRepository.getAdapter() instanceof Closeable) {
            /* Try to close any adapter that we know of that
             * implements Closeable. */

            Closeable closableAdapter = (Closeable)_adaptingRepository.getAdapter();

            try {
                closableAdapter.close();
            } catch (IOException e) {
                // A close failure is only logged, so the executor below is still shut down.
                LOG.log(Level.WARNING, "Close of adapter in application " + _application.getName() + " failed.",
                        e);
            }
        }

        if (_heartbeatExecutor != null) {
            // Stops new submissions; a heartbeat already running can still finish.
            _heartbeatExecutor.shutdown();
        }
    }

    @Override
    protected void doStartServing() {
        setServing();
    }

    @Override
    protected void doStopServing() {
        setNotServing();
    }

    @Override
    protected void doConnect() throws Exception {
        // If connect throws, setConnected is skipped and the component stays disconnected.
        _adaptingRepository.connect();
        setConnected();
    }

    @Override
    protected void doDisconnect() {
        setDisconnected();
    }

    @Override
    protected boolean needConnectToServe() {
        return true;
    }

    /**
     * Throws through ensureStateRunning before init or after shutdown; otherwise it returns the
     * timing wrapper built in doInit.
     */
    public ContentRepository getContentRepository() {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();

            return _contentRepository;
        }
    }

    /**
     * Heartbeats never queue up: if the task submitted for time 1000 is still running when 2000
     * arrives, the 2000 call is dropped.
     */
    public void heartbeat(final long time) {
        if (isConnected() && isReadyForHeartbeat()) {
            _heartbeat = _heartbeatExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    _adaptingRepository.heartbeat(time);
                }
            });
        }
    }

    public boolean isReadyForHeartbeat() {
        // Future.isDone is also true after the task throws or is cancelled, so a failed heartbeat
        // does not block later ones.
        return _heartbeat == null || _heartbeat.isDone();
    }

    /**
     * Reads through _adaptingRepository, so it needs doInit to have set that field.
     */
    public long getLastHeartbeat() {
        return _adaptingRepository.getLastHeartBeat();
    }
}
