/*
 * Wraps a ContentRepository so that each of its services is reached through a proxy built with a
 * FailureHandler, a ServiceControlStatusProvider and a name. Unless staticMajorInfo is set, the
 * handled majors are fetched only while the status provider reports a connection. The constructor
 * replaces each inherited service field with a proxy around the matching service of the wrapped
 * repository, and leaves a field null when that repository returns null for it. Runtime failures
 * while reading the majors go to the failure handler, which decides whether a
 * CMSServiceUnavailableException replaces the original exception.
 */
package com.dorvavia.cm.client;

import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ProxyServiceControlledServiceApi;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.SecurityService;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.legacy.WorkflowService;
import com.dorvavia.service.cm.standard.server.AbstractContentRepository;

public class ContentRepositoryServiceControlled extends AbstractContentRepository
{
    /**
     * The wrapped repository. Its services are read once, in the constructor; getHandledMajorsIds
     * calls it directly rather than through a proxy.
     */
    private final ContentRepository _repository;
    private final FailureHandler _failureHandler;
    private final ServiceControlStatusProvider _statusProvider;
    private final String _name;
    /**
     * When true, getHandledMajorsIds calls the wrapped repository even while the status provider
     * reports no connection.
     */
    private final boolean _staticMajorInfo;

    /**
     * Same as the five-argument constructor with staticMajorInfo false, so the major list is
     * fetched only while connected.
     */
    public ContentRepositoryServiceControlled(ContentRepository repository,
                                              FailureHandler failureHandler,
                                              ServiceControlStatusProvider statusProvider,
                                              String name)
        throws NoSuchMethodException
    {
        this(repository, failureHandler, statusProvider, name, false);
    }

    public ContentRepositoryServiceControlled(ContentRepository repository,
                                              FailureHandler failureHandler,
                                              ServiceControlStatusProvider statusProvider,
                                              String name,
                                              boolean staticMajorInfo)
        throws NoSuchMethodException
    {
        _repository = repository;
        _failureHandler = failureHandler;
        _statusProvider = statusProvider;
        _name = name;
        _staticMajorInfo = staticMajorInfo;

        // Each assignment fills a field inherited from AbstractContentRepository. A
        // NoSuchMethodException while building any proxy aborts the constructor before the
        // remaining fields are set.
        contentService =
            createProxy(ContentService.class,
                        repository.getContentService(),
                        failureHandler, statusProvider, name);
        majorService =
            createProxy(MajorService.class,
                        repository.getMajorService(),
                        failureHandler, statusProvider, name);
        fileService =
            createProxy(FileService.class,
                        repository.getFileService(),
                        failureHandler, statusProvider, name);
        lockService =
            createProxy(LockService.class,
                        repository.getLockService(),
                        failureHandler, statusProvider, name);
        securityService =
            createProxy(SecurityService.class,
                        repository.getSecurityService(),
                        failureHandler, statusProvider, name);
        batchService =
            createProxy(BatchService.class,
                        repository.getBatchService(),
                        failureHandler, statusProvider, name);
        workflowService =
            createProxy(WorkflowService.class,
                        repository.getWorkflowService(),
                        failureHandler, statusProvider, name);
        legacyService =
            createProxy(LegacyService.class,
                        repository.getLegacyService(),
                        failureHandler, statusProvider, name);
        managementService =
            createProxy(ManagementService.class,
                        repository.getManagementService(),
                        failureHandler, statusProvider, name);
    }

    public int[] getHandledMajorsIds() throws CMSServerException
    {
        // Either flag lets the call through. With _staticMajorInfo false and no connection, the
        // method fails at once without touching the repository.
        if (_staticMajorInfo || _statusProvider.isProxyConnected()) {
            try {
                return _repository.getHandledMajorsIds();
            } catch (RuntimeException e) {
                // The handler is given the wrapped repository and the exception. Only
                // RuntimeExceptions reach it; a CMSServerException thrown by the repository
                // propagates unchanged.
                ServiceNotAvailableException failure = _failureHandler.handleFailure(_repository, e);

                // The replacement uses status 50300 and the handler's message, and keeps the
                // handler's exception as the cause.
                if (failure != null) {
                    // If a failure occured then throw an exception built from it
                    // instead of the one we received.
                    throw new CMSServiceUnavailableException(
                            50300, failure.getMessage(), failure);
                } else {
                    // A null from the handler means the original exception is rethrown as is. The
                    // handler in DelegatingContentRepositoryClientInternal always returns null, so
                    // with that handler this branch is always taken.
                    throw e;
                }
            }
        } else {
            // For the name "repo" the message reads "Can not perform method call using 'repo':
            // service is unavailable.". No cause is attached.
            throw new CMSServiceUnavailableException(
                        50300, "Can not perform method call using '"
                                                + _name + "': service is unavailable.");
        }
    }
    
    /**
     * The result of ProxyServiceControlledServiceApi.create is cast to T without a runtime check.
     * A type mismatch would surface as a ClassCastException only where the field is used.
     */
    private <T> T createProxy(Class<? extends T> serviceInterface, T impl,
                              FailureHandler failureHandler, ServiceControlStatusProvider statusProvider,
                              String name)
        throws NoSuchMethodException
    {
        // A missing service stays null rather than being wrapped, so code that reads the inherited
        // field must allow for null.
        if (impl == null) {
            return null;
        }

        // Each proxy gets its own new ProxyServiceControlledServiceApi instance, along with
        // ServiceNotAvailableException and CMSServiceUnavailableException as the two exception
        // types passed in.
        return (T) ProxyServiceControlledServiceApi.create(
                serviceInterface, impl, failureHandler, statusProvider, name,
                ServiceNotAvailableException.class,
                CMSServiceUnavailableException.class,
                new ProxyServiceControlledServiceApi());
    }

}
