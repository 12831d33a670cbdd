package com.dorvavia.service.management.standard;

import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.management.api.ModuleControl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyRemoteServiceManaged extends PEARProxyServiceManaged
	implements StatusChangeListener
{
    private static final String CLASS = ProxyRemoteServiceManaged.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);
    
    /**
     * Starts at status 0. connect and startServing only report that status, so the fast retry in
     * invoke does not reconnect through this control.
     */
    private static class FailingModuleControl extends BasicModuleControl {
    	
    	public FailingModuleControl() {
    		super(true, 0);
    	}
    	
    	@Override
		public int connect() {
    		return getStatusCode();
    	}
    	
    	@Override
		public int startServing() {
    		return getStatusCode();
    	}
    }
    
    /**
     * Always treats the given control as the one to use, with both bean levels OFF, so no
     * management beans are reported. A null or unusable exception class falls back to the default.
     * registerAsListener requires a non-null moduleControl.
     */
    public static Object createManagedService(
            Class serviceInterface,
            LegacyRemoteClient remoteClient,
            ModuleControl moduleControl,
            Class unavailableExceptionClass,
            String name,
            boolean registerAsListener)
    {
        Constructor exceptionConstructor = null;
        
        if (unavailableExceptionClass != null)
        {
            try
            {
                exceptionConstructor = 
                    getExceptionConstructor(unavailableExceptionClass);
            }
            catch (Exception e)
            {
                LOG.logp(Level.WARNING, CLASS, "createManagedService", 
                    "Bad unavailableExceptionClass " + unavailableExceptionClass.getName() + 
                        " using default instead", e);
            }
        }
        
        ProxyRemoteServiceManaged prsm = new ProxyRemoteServiceManaged(remoteClient);

        if (registerAsListener)
        {
            // Registered before the proxy is built, so every loss of connection drops the client's
            // remote handle.
            moduleControl.addStatusChangeListener(prsm);
        }
        
        return PEARProxyServiceManaged.createManagedService(serviceInterface,
                remoteClient, moduleControl, true, DetailLevel.OFF, DetailLevel.OFF,
                name, null, exceptionConstructor, prsm);
    }

    protected final LegacyRemoteClient _remoteClient;
    
    /**
     * Constructs a <code>ProxyRemoteServiceManaged</code> that obtains the
     * remote service from the given <code>remoteClient</code>.
     */
    private ProxyRemoteServiceManaged(LegacyRemoteClient remoteClient)
    {
		_remoteClient = remoteClient;
    }
    
    /**
     * Returns the remote handle of our client. If the service is permanently
     * unavailable, the module control is replaced by one that never connects.
     */
    protected Object getService() throws CMSServiceUnavailableException
    {        
        try {
        	return _remoteClient.getRemoteHandle();
        } catch (CMSServiceUnavailableException e) {
        	// the service will never be available, switch to a module control that always fails
        	if (e.isPermanentlyUnavailable()) {
        		// On permanent unavailability, stops listening to the old control, marks the
        		// status as not managed here and swaps in a control that stays at 0. The exception
        		// is still thrown for this call.
        		_managesStatus = false;
        		
        		_moduleControl.removeStatusChangeListener(this);
        		_moduleControl = new FailingModuleControl();
        	}
        	
        	throw e;
        }
    }
    

    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        // Calls through the proxy always allow one fast retry.
        return invoke(proxy, method, args, true);
    }
        
    /**
     * Handling of unavailability:
     * When a serviceUnavailableException occurs in an invocation, onException
     * is called. If it rethrows and <code>doFastRetry</code> is set, we try to
     * reconnect and, if connected, start serving and retry the call once.
     */
    public Object invoke(Object proxy, Method method, Object[] args,
            boolean doFastRetry)
        throws Throwable
    {
        try
        {
            // Unavailable exceptions pass through untouched, including those the superclass
            // already converted.
            return super.invoke(proxy, method, args);
        }
        catch (CMSServiceUnavailableException e)
        {
            // rethrow unchanged
            throw e;
        }
        catch (RemoteException e)
        {
            // Always throws. It throws CMSServiceUnavailableException when the client's
            // handleRetry classifies the failure as unavailable, and otherwise the original
            // RemoteException, which then leaves invoke unchanged.
            try {
                handleRemoteException(e);
            } catch (CMSServiceUnavailableException cmse) {
                try {
                	// onException always throws, so recovery happens in the catch. The recursive
                	// call passes false, so a call is attempted at most twice.
                	onException(cmse);
                } catch (Throwable t) {
                	// we seem to be unavailable, try to recover
                	if (doFastRetry && ModuleStatusUtil.isConnected(_moduleControl.connect())) {
                		// Connecting is not enough, because the superclass forwards calls only
                		// while the control is serving.
                		_moduleControl.startServing();
                		return invoke(proxy, method, args, false);
                	}
                	
                	throw t;
                }
            }
        }
        catch (RuntimeException e)
        {
            try {
            	handleRuntimeException(e);
            } catch (CMSServiceUnavailableException cmse) {
            	try {
                	onException(cmse);
                } catch (Throwable t) {
                	// we seem to be unavailable, try to recover
                	if (doFastRetry && ModuleStatusUtil.isConnected(_moduleControl.connect())) {
                		_moduleControl.startServing();
                		return invoke(proxy, method, args, false);
                	}
                	
                	throw t;
                }
            }
        }
        
        // Every branch above returns or throws, so this line is not reached.
        throw new RuntimeException("Bug, this statement should never be reached");
    }

    public void statusChange(int statusCode)
    {
        // Any status without the connected flag makes the client drop its remote handle.
        if (!ModuleStatusUtil.isConnected(statusCode)) {
        	_remoteClient.dropRemoteHandle();
        }
    }
    
    /**
     * Passes the exception and each of its Exception causes to
     * {@link #handleRetry(Exception)}, then rethrows it.
     * 
     * @throws CMSServiceUnavailableException thrown by the
     *          handleRetry() method.
     */
    protected void handleRuntimeException(RuntimeException e)
        throws CMSServiceUnavailableException, RuntimeException
    {
        handleRetry(e);
        
        Throwable cause = e.getCause();
        // Follows the cause chain while causes are Exceptions, and stops at an Error or null.
        while (cause instanceof Exception) {
            handleRetry((Exception) cause);
            cause = cause.getCause();
        }
        
        throw e;
    }

    /**
     * Passes the exception and each of its Exception causes to
     * {@link #handleRetry(Exception)}, then rethrows it.
     * 
     * @throws CMSServiceUnavailableException
     *             thrown by the handleRetry() method.
     */
    protected void handleRemoteException(RemoteException e)
        throws CMSServiceUnavailableException, RemoteException
    {
        handleRetry(e);
        
        Throwable cause = e.getCause();
        while (cause instanceof Exception) {
            handleRetry((Exception) cause);
            cause = cause.getCause();
        }
        
        throw e;
    }
    
    /**
     * The method is given every exception thrown by calls to the
     * proxied remote handle. The exception argument is either the 
     * main exception of the call, or a cause exception (cause of cause..).
     */
    protected void handleRetry(Exception e)
        throws CMSServiceUnavailableException
    {
        _remoteClient.handleRetry(e);
    }
}
