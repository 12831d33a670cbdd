package com.dorvavia.cm.client;

import com.dorvavia.cm.client.impl.AbstractEjbRemoteClient;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ServiceNotAvailableException;

import java.rmi.RemoteException;

/**
 * Superclass for internal client instances used for calling EJB services.
 * Uses {@link FailureHandler} exception handler mechanism to capture
 * disconnections.
 */
abstract class EjbRemoteFailureHandlerClient 
    extends AbstractEjbRemoteClient
    implements FailureHandler
{
    private final EjbCmClientImpl _clientImpl;
    
    public EjbRemoteFailureHandlerClient(EjbCmClientImpl clientImpl,
        String contextName)
    {
        super(contextName);
        _clientImpl = clientImpl;
    }

    /**
     * EJB-specialized exception handler that catches disconnects.
     * To decide correct response caused by a specific failure you
     * need to check the type of the raised exception. 
     * In the case of remote method calls, this is often hidden by the 
     * RMI exception treatment, so the causes of remote exceptions are
     * inspected as well.
     * 
     * @param implementor instance throwing the exception. A reference
     *      to the class that implements <i>EJB</i> method where the
     *      exception occurred.
     * 
     * @param throwable a caught exception.
     */
    @Override
    public ServiceNotAvailableException handleFailure
      (Object implementor, Throwable throwable) 
    {
        // The outer exception is checked first. Its cause chain is walked only when it is not a
        // disconnect itself.
        boolean shouldDrop = isDisconnectException(throwable);
        
        if (!shouldDrop) {
            Throwable cause = throwable.getCause();
            
            while (!shouldDrop && (cause != null)) {
                shouldDrop = isDisconnectException(cause);
                
                // Only RemoteException wrappers are unwrapped further. The first cause of any
                // other type is still checked, but it ends the walk.
                if (cause instanceof RemoteException) {
                    cause = cause.getCause();
                } else {
                    cause = null;
                }
            }
        }
        
        // The remote handle is dropped before the client is marked disconnected.
        if (shouldDrop) {
            dropRemoteHandle(implementor);
            return _clientImpl.setDisconnectedDueToFailure(throwable);
        }                

        // Null tells the caller this failure is not treated as a disconnect.
        return null;
    }

    /**
     * Errors and other throwables that are not Exceptions never count as disconnects.
     */
    private boolean isDisconnectException(Throwable throwable)
    {
        return (throwable instanceof Exception) && 
        (isRetryException((Exception)throwable) || 
            throwable instanceof ServiceNotAvailableException);
    }
}
