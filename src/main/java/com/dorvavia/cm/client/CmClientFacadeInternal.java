/*
 * Client implementation that builds its remote repository and user service from two separately
 * configured client components instead of connecting on its own. Both clients must be set while
 * the component is still new; initialization fails with InitFailedException if either is missing.
 * Each remote service is wrapped so that failures and availability pass through this object. This
 * object also listens to both clients' status changes and mirrors them as its own connected or
 * disconnected state.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ProxyServiceControlledApi;
import com.dorvavia.management.ProxyServiceControlledServiceApi;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.user.server.ServiceUnavailableRemoteException;

import java.util.logging.Logger;

public class CmClientFacadeInternal extends CmClientImplBase
    implements FailureHandler, StatusChangeListener
{
    private static final Logger LOG = LogUtil.getLog();

    private ContentRepositoryClient _repositoryClient;
    private UserServiceClient _userServiceClient;

    public CmClientFacadeInternal(String moduleName, String componentName)
    {
        super(moduleName, componentName);
    }

    @Override
    protected ContentRepository initRemoteRepository()
    {
        if (_repositoryClient == null)
            throw new InitFailedException("ContentRepositoryClient is not set. Bailing out.");

        // The listener is registered before wrapping, so status changes of the repository client
        // reach statusChange from then on.
        _repositoryClient.getServiceControl().addStatusChangeListener(this);
        
        try {
            // This object serves as both failure handler and status listener of the wrapper; a
            // NoSuchMethodException from building it becomes an InitFailedException.
            return new ContentRepositoryServiceControlled(_repositoryClient
                     .getContentRepository(), this, this, getCompoundName());
        } catch (NoSuchMethodException e) {
            throw new InitFailedException(getComponentName()
                    + " failed to create service proxy for remote CMService", e);
        }
    }

    @Override
    protected UserService initRemoteUserService()
    {
        if (_userServiceClient == null) {
            throw new InitFailedException("UserServiceClient is not set. Bailing out.");
        }

        _userServiceClient.getServiceControl()
                .addStatusChangeListener(this);

        try {
            // Builds a proxy implementing UserService around the client's service, with this
            // object as failure handler and listener and with the compound name and two exception
            // classes handed over as well.
            return (UserService) ProxyServiceControlledApi
                    .create(UserService.class, _userServiceClient
                            .getUserService(), this, this,
                            getCompoundName(), ServiceNotAvailableException.class,
                            ServiceUnavailableRemoteException.class,
                            new ProxyServiceControlledServiceApi());
        } catch (NoSuchMethodException e) {
            throw new InitFailedException("Failed to init user service", e);
        }
    }

    @Override
    protected void doConnect() throws Exception
    {
        // Marks the component connected only when both underlying clients report connected; major
        // info is loaded in either case.
        if (_repositoryClient.getServiceControl().isConnected()
                && _userServiceClient.getServiceControl().isConnected()) {
            setConnected();
        }

        initMajorInfo();
    }

    @Override
    public ServiceNotAvailableException handleFailure(Object implementor,
            Throwable throwable)
    {
        return null;
    }

    @Override
    public UserService getUserService()
    {
        // Reads the service straight from the client, not the proxy built at init, under the same
        // state-change mutex that the setters use.
        synchronized (getStateChangeMutex()) {
            return _userServiceClient.getUserService();
        }
    }

    public void setUserServiceClient(UserServiceClient userServiceClient)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(userServiceClient, "userServiceClient");

        synchronized (getStateChangeMutex()) {
            // Throws IllegalApplicationStateException unless the component is still in its new
            // state, so the client cannot be swapped once it has left that state.
            ensureStateNew("setUserServiceClient");

            this._userServiceClient = userServiceClient;

            LOG.config("userServiceClient = '" + userServiceClient + "'");
        }
    }
    
    public void setContentRepositoryClient(ContentRepositoryClient repositoryClient)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(repositoryClient, "repositoryClient");
        
        synchronized (getStateChangeMutex()) {
            ensureStateNew("setContentRepositoryClient");
            
            this._repositoryClient = repositoryClient;
            
            LOG.config("repositoryClient = '" + _repositoryClient + "'");
        }
    }

    @Override
    public void statusChange(int statusCode)
    {
        // bit 1 signals that the service is connected
        if ((1 & statusCode) == 0) {
            // A status of 3 has the low bit set and calls realizeStatus; 2 or 0 clear it and mark
            // the component disconnected.
            setDisconnected();
        } else {
            realizeStatus();
        }
    }
}
