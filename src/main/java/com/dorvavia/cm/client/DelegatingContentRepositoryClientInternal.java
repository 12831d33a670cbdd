/*
 * Lifecycle component that, on init, combines the main client's repository and each delegate's
 * repository into a ContentRepositoryDelegating. It then wraps that in a
 * ContentRepositoryServiceControlled, with itself as both the failure handler and the status
 * provider. The serving state drives the proxies, which count as connected only while this
 * component is serving. The repositories are read from the clients once, in doInit. The wrapped
 * result is handed out only after the component state is checked under its state-change mutex.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.basic.server.ContentRepositoryDelegating;

public class DelegatingContentRepositoryClientInternal extends ApplicationComponentImpl
        implements ServiceControlStatusProvider, FailureHandler {
    private ContentRepository _contentRepository;

    private final ContentRepositoryClient _mainRepositoryClient;
    private final ContentRepositoryClient[] _delegates;

    protected DelegatingContentRepositoryClientInternal(String moduleName,
            String componentName, ContentRepositoryClient mainRepository,
            ContentRepositoryClient... delegates) throws IllegalArgumentException {
        super(moduleName, componentName,
                "Will not be able to serve when disconnected.");

        ConfigUtil.checkNotNullParam(mainRepository, "mainRepository");

        _mainRepositoryClient = mainRepository;

        ConfigUtil.checkNotNullParam(delegates, "delegates");

        _delegates = delegates;
    }

    @Override
    public ServiceNotAvailableException handleFailure(Object implementor, Throwable throwable) {
        // Always returns null, so ContentRepositoryServiceControlled rethrows the original runtime
        // exception rather than building a CMSServiceUnavailableException.
        return null;
    }

    /**
     * The proxied services count as connected whenever this component is serving.
     */
    @Override
    public boolean isProxyConnected() {
        return isServing();
    }

    @Override
    protected void doInit() throws InitFailedException {
        // With two delegates the array has three slots: slot 0 holds the main repository, and
        // slots 1 and 2 hold the delegates in their given order.
        ContentRepository[] repos = new ContentRepository[_delegates.length + 1];

        repos[0] = _mainRepositoryClient.getContentRepository();

        for (int i = 0; i < _delegates.length; i++) {
            repos[i + 1] = _delegates[i].getContentRepository();
        }

        try {
            // repos[0] is passed both on its own and as the first element of the full array.
            _contentRepository = new ContentRepositoryServiceControlled(
                    new ContentRepositoryDelegating(repos[0], _mainRepositoryClient,
                            repos),
                    this, this, getCompoundName());
        } catch (NoSuchMethodException e) {
            throw new InitFailedException("Failed to init repository", e);
        }
    }

    @Override
    protected void doDestroy() {
        // Clears the repository built in doInit; a new one is built only when doInit runs again.
        _contentRepository = null;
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
        setConnected();
    }

    @Override
    protected void doDisconnect() {
        setDisconnected();
    }

    @Override
    protected boolean needConnectToServe() {
        // Serving requires a connection first. doConnect only records the connected state and
        // opens nothing.
        return true;
    }

    public ContentRepository getContentRepository() {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();

            return _contentRepository;
        }
    }
}
