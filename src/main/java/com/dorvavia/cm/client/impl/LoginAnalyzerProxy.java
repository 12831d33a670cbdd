/*
 * Wraps a UserSecurityHandler in a dynamic-proxy handler so that login sessions can be tracked.
 * Every call is forwarded to the real handler. A successful login records its session key together
 * with the login name and current stack, and a two-argument logout removes that key. printResult
 * logs each session still recorded. finalize prints the same report when printResult was never
 * called. The session map is shared across calling threads, so every access to it holds its lock.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.common.lang.ThreadUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.user.UserSecurityHandler;
import com.dorvavia.user.server.Caller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginAnalyzerProxy
    implements InvocationHandler
{
    private static final Logger LOG = LogUtil.getLog();
    private UserSecurityHandler _userSecurityHandler;
    private Map<String,String> _loggedIn;
    private String _name; 
    /**
     * This is volatile because finalize reads it on the finalizer thread without taking the map
     * lock.
     */
    private volatile boolean _printed;

    public LoginAnalyzerProxy(UserSecurityHandler userSecurityHandler, String name)
    {
        _userSecurityHandler = userSecurityHandler;
        _loggedIn = new HashMap<String,String>();
        _name = name;  
    }

    public Object invoke(Object proxy, Method method, Object[] args)
    	throws Throwable 
    {
        try 
        {
	        String methodName = method.getName();
	        // The real call runs first, so a login that throws records nothing.
	        Object result = method.invoke(_userSecurityHandler, args);
	        if ("login".equalsIgnoreCase(methodName))
	        {
	            // The login result is assumed to be a Caller and args[0] the login name, or these
	            // casts fail.
	            String sessionKey =((Caller)result).getSessionKey(); 
	            String stack = ThreadUtil.getStackTrace();
	            String loginName = (String)args[0];
	            synchronized (_loggedIn)
	            {
	                // A repeated session key is only logged, and the put below then replaces the
	                // earlier user and stack.
	                if (_loggedIn.containsKey(sessionKey))
	                {
	                    LOG.severe("Session occured twice.");
	                }
	                _loggedIn.put(sessionKey, "USER: " + loginName + " STACK: " + stack);
	            }
	        } 
	        else if ("logout".equalsIgnoreCase(methodName))
	        {
                // A one-argument logout is logged with a new Throwable so its stack appears, but
                // no session is removed.
                if (args.length == 1)
	                LOG.log(Level.SEVERE,"logout with 1 arg for user " + args[0],new Throwable());
                else
    	        {
        	        String sessionKey = ((Caller)args[1]).getSessionKey(); 
    	            synchronized (_loggedIn)
    	            {
    	                _loggedIn.remove(sessionKey);
    	            }
    	        }
	        }
	        return result;
        }
        catch (InvocationTargetException e)
        {
            // Rethrowing the cause lets callers see the handler's own exception instead of the
            // reflection wrapper.
            throw e.getCause();
        }
    }
    
    public void printResult()
    {
        synchronized (_loggedIn)
        {
	        LOG.severe("LOGGEDIN START '" + _name + "' (" + _loggedIn.size() + ") AT: " + ThreadUtil.getStackTrace());
	        Iterator<Map.Entry<String,String>> i = _loggedIn.entrySet().iterator();
	        while (i.hasNext())
	        {
	            Map.Entry<String,String> e = i.next();
	            LOG.severe(">>>> SESSION: " + e.getKey() + " " + e.getValue() + " <<<<");
	        }
	        
	        LOG.severe("LOGGEDIN END '" + _name + "'");
	        // Setting the flag marks the report as done, so finalize prints only when printResult
	        // was never called.
	        _printed = true;
        }
    }
    
    protected void finalize()
        throws Throwable
    {
        // If printResult was never called, sessions still held when the proxy is collected are
        // reported here.
        if (!_printed)
        {
            LOG.severe("FINALIZE '" + _name + "'");
	        printResult();
        }
    }

    
}
