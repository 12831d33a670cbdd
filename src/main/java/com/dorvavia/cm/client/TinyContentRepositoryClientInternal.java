/*
 * Holds the lifecycle of the tiny repository client. Settings are accepted only while the
 * component is new. doInit builds a TinyContentRepository from them, registers each configured
 * major, and wraps the repository in ContentRepositoryServiceControlled with this object as
 * failure handler and status provider. Connection and serving change together, since serving needs
 * a connection and connect and disconnect set both flags. Settings changes and repository lookups
 * synchronize on the base class's state change mutex.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.examples.tinyservice.cm.content.TinyMajorService;
import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.management.ManagementServiceNoop;

import java.util.logging.Logger;

public class TinyContentRepositoryClientInternal extends ApplicationComponentImpl implements
        FailureHandler, ServiceControlStatusProvider
{
    private static final Logger LOG = LogUtil.getLog();

    private TinyContentRepository _tinyContentRepository;
    private ContentRepository _contentRepository;
    /**
     * Starts from default settings, which doInit uses if setTinySettings is never called.
     */
    private TinySettings _tinySettings = new TinySettings();

    public TinyContentRepositoryClientInternal(String moduleName, String componentName)
            throws IllegalArgumentException
    {
        super(moduleName, componentName,
                "Will not be able to serve when disconnected.");
    }

    public void setTinySettings(TinySettings tinySettings)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(tinySettings, "tinySettings");

        // ensureStateNew is checked under the mutex. A copy is stored, so a later
        // setPersistentStorageDir or setMajors on the caller's object does not reach this
        // component.
        synchronized (getStateChangeMutex()) {
            ensureStateNew("tinySettings");
            _tinySettings = new TinySettings(tinySettings);

            LOG.config(String.format("tinySettings = '%s'", tinySettings));
        }
    }

    /**
     * Returns a new settings object, but its majors map is the same instance held here.
     */
    public TinySettings getTinySettings()
    {
        return new TinySettings(_tinySettings);
    }

    @Override
    protected void doInit() throws InitFailedException
    {
        _tinyContentRepository = new TinyContentRepository(_tinySettings
                .getPersistentStorageDir());
        TinyMajorService majorService = new TinyMajorService();

        // Each entry of the majors map is added by name with its integer value; an empty map
        // registers none.
        for (String majorName : _tinySettings.getMajors().keySet()) {
            majorService.addMajor(majorName, _tinySettings.getMajors().get(majorName));
        }

        _tinyContentRepository.setMajorService(majorService);
        _tinyContentRepository.setManagementService(new ManagementServiceNoop());

        // The wrapper receives this object twice, as failure handler and as status provider; a
        // NoSuchMethodException from its construction is reported as InitFailedException.
        try {
            _contentRepository = new ContentRepositoryServiceControlled(_tinyContentRepository, this, this,
                    getCompoundName());
        } catch (NoSuchMethodException e) {
            throw new InitFailedException("Failed to init repository", e);
        }
    }

    @Override
    protected void doDestroy()
    {
        // The null check skips closing when doInit has not created the repository.
        if (_tinyContentRepository != null) {
            _tinyContentRepository.close();
        }
    }

    @Override
    protected void doStartServing()
    {
        setServing();
    }

    @Override
    protected void doStopServing()
    {
        setNotServing();
    }

    @Override
    protected void doConnect() throws Exception
    {
        setConnectedAndServing();
    }

    @Override
    protected void doDisconnect()
    {
        setDisconnectedAndNotServing();
    }

    /**
     * Returning true makes serving depend on being connected, matching doConnect and doDisconnect,
     * which change both states at once.
     */
    @Override
    protected boolean needConnectToServe()
    {
        return true;
    }

    public ContentRepository getContentRepository()
    {
        // ensureStateRunning is checked under the mutex, so the repository is returned only while
        // the component is running.
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();

            return _contentRepository;
        }
    }

    /**
     * Connection is reported as the serving flag, which doConnect and doDisconnect set together
     * with the connection state.
     */
    public boolean isProxyConnected()
    {
        return isServing();
    }

    /**
     * Returns null for every failure, so no ServiceNotAvailableException is produced here for the
     * wrapper.
     */
    public ServiceNotAvailableException handleFailure(Object implementor, Throwable throwable)
    {
        return null;
    }
}
