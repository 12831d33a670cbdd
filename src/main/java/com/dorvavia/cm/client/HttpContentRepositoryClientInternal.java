/*
 * Adds a content repository to the HTTP client component. doInit first lets the superclass build
 * the shared client and service URL, then wraps an HTTP repository in a service-controlled layer
 * tied to this component. doDestroy drops the repository before the pool shuts down, and
 * getContentRepository hands it out only in running state.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.InitFailedException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.util.logging.Logger;

public class HttpContentRepositoryClientInternal extends HttpClientInternal {
    static final Logger LOG = LogUtil.getLog();

    private ContentRepository _contentRepository;

    public HttpContentRepositoryClientInternal(String moduleName,
        String componentName, String controlDescription)
    throws IllegalArgumentException
    {
        super(moduleName, componentName, controlDescription);
    }

    protected void doInit()
    throws InitFailedException
    {
        // Must run first, because the repository below uses the httpClient it creates.
        super.doInit();

        try {
            _contentRepository = new ContentRepositoryServiceControlled(
                new ContentRepositoryHttp(httpClient, _httpEnvironment.getServiceUrl()), this, this, getCompoundName());
        } catch (NoSuchMethodException e) {
            // A NoSuchMethodException from building the controlled wrapper is reported as an init
            // failure.
            throw new InitFailedException("Failed to init repository", e);
        }
    }

    protected void doDestroy()
    {
        _contentRepository = null;

        super.doDestroy();
    }

    public ContentRepository getContentRepository()
    {
        // The state check and the read share the state mutex, so a concurrent destroy cannot clear
        // the field between them.
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
        
            return _contentRepository;
        }
    }

}
