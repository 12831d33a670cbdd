/*
 * JSON-RPC servlet that routes Ajax calls to Orchid widgets. init prepares one shared finder from
 * the servlet config. service puts the finder and the response into request attributes, where
 * AjaxEventHandler.trigger reads them, and then checks the HTTP session. Without a usable session
 * it answers through AjaxServletUtil with a no-active-session response and stops. On first use in
 * a session it creates a JSON-RPC bridge stored in the session, registers one AjaxEventHandler
 * under two names plus an error callback, and only then lets the parent servlet dispatch the call.
 */
package com.dorvavia.orchid.ajax.impl;

import com.metaparadigm.jsonrpc.ErrorInvocationCallback;
import com.metaparadigm.jsonrpc.JSONRPCBridge;
import com.metaparadigm.jsonrpc.JSONRPCServlet;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.app.util.AjaxServletUtil;
import com.dorvavia.cm.app.util.impl.ResourceBundleUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.session.impl.DorvaviaOrchidFinder;
import com.dorvavia.orchid.util.impl.ApplicationConfigHandlerImpl;
import com.dorvavia.orchid.util.impl.ServletConfigHandler;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.user.server.servlet.UserHttpSession;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that is responsible to translate the calls made over the Ajax bridge
 * to Orchid widgets.
 */
public class AjaxServlet extends JSONRPCServlet {
    
    /**
     * Error callback registered on the bridge: it does nothing before or after an invocation and
     * only logs failed invocations at WARNING.
     */
    private static final class AjaxErrorHandler implements ErrorInvocationCallback 
    {
        private static final long serialVersionUID = 1L;


        public void preInvoke(Object execObj, Object targetObj, Method m, Object[] args) throws Exception
        {
           
        }
        public void postInvoke(Object execObj, Object targetObj, Method m, Object result) throws Exception
        {
           
        }
        public void invocationError(Object execObj, Object targetObj, Method m,
                                    Throwable thr)
        {
            LOG.log(Level.WARNING,"Error in Ajax request",thr);
        }
    }

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LogUtil.getLog();
    
    private DorvaviaOrchidFinder _orchidFinder;
    
    public void init(ServletConfig config) {
        super.init(config);
        
        // Both config handlers are installed on the finder before readConfig is called.
        _orchidFinder = DorvaviaOrchidFinder.getFinder(config);
        
        _orchidFinder.setApplicationConfigHandler(
                new ApplicationConfigHandlerImpl(config));
        
        _orchidFinder.setServletConfigHandler(
                new ServletConfigHandler(config));
        
        _orchidFinder.readConfig();
    }
    
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ClassCastException {
        // These must be set before the parent dispatches, because the handler builds its Orchid
        // context from them.
        request.setAttribute("orchidFinder", _orchidFinder);
        request.setAttribute("servletResponse", response);
        // Stays null if the CM client lookup throws; it is then passed as is to the resource
        // bundle lookup.
        PolicyCMServer cmServer=null;
		try {
			cmServer = InternalApplicationUtil.getCmClient(request).getPolicyCMServer();
		} catch (ApplicationNotRunningException e1) {
			e1.printStackTrace();
		} catch (ApplicationException e1) {
			e1.printStackTrace();
		}

		// getSession(false) does not create a session, and the cast requires the container to
		// supply a UserHttpSession.
		UserHttpSession session = (UserHttpSession) request.getSession(false);

        if (null == session) // Something happened to our HTTP session.
        {
            AjaxServletUtil.respondWithNoActiveSession(response, new ResourceBundleUtil().getDefaultResourceBundle(cmServer));
            return;
        }

        try
        {
            // Called only to probe whether the session is still valid; the value is discarded.
            session.getLastAccessedTime();
        }
        catch (IllegalStateException e) // IllegalStateException means that the session has already been invalidated.
        {
            AjaxServletUtil.respondWithNoActiveSession(response, new ResourceBundleUtil().getDefaultResourceBundle(cmServer));
            return;
        }

        JSONRPCBridge json_bridge =
        	(JSONRPCBridge) session.getAttribute("JSONRPCBridge");
        
        // The bridge is created once per session, and later requests reuse it along with its
        // registered objects.
        if (json_bridge == null) {
        	json_bridge = new JSONRPCBridge();
        	session.setAttribute("JSONRPCBridge", json_bridge);
			try {
				AjaxEventHandler ajaxEventHandler = new AjaxEventHandler();
				// One handler instance serves both names, so calls under either name reach the
				// same object.
				json_bridge.registerObject("ajaxEvent", ajaxEventHandler);
				json_bridge.registerObject("autoAjaxEvent", ajaxEventHandler);
				json_bridge.registerCallback(new AjaxErrorHandler(), HttpServletRequest.class);
			} catch (Exception e) {
		            // Any failure during registration is answered as a missing session, and the
		            // call is not dispatched.
		            AjaxServletUtil.respondWithNoActiveSession(response, new ResourceBundleUtil().getDefaultResourceBundle(cmServer));
		            return;
			}
        }

        // Hands the request to the JSON-RPC parent servlet, which decodes and invokes the call.
        super.service(request, response);
    }
}
