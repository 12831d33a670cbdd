/*
 * Servlet filter that checks the CM-user flag through CMUserUtil against the policy CM server.
 * init must run first, because it resolves the CM server and the AJAX servlet path that the other
 * methods read. checkAccess makes the decision. On denial, requests under the AJAX path get a
 * not-CM-user response built from the default resource bundle. All other requests take the
 * inherited redirect, whose URL carries an access-message key.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.app.util.AjaxServletUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.servlet.GenericAccessFilter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter that allows requests from users with the CM-user flag set.
 */
public class CMUserFilter extends GenericAccessFilter
{
    protected static final String CLASS = CMUserFilter.class.getName();
    protected static final Logger logger =
        Logger.getLogger(CLASS);

    private PolicyCMServer _cmServer;
    private String _ajaxPath;

    public void init(FilterConfig filterConfig) throws ServletException
    {         
        ServletContext servletContext = filterConfig.getServletContext();

        // Without a CM server no check can be made, so this failure aborts filter initialization
        // as a ServletException.
        try {
            _cmServer = 
                InternalApplicationUtil.getCmClient(servletContext).getPolicyCMServer();
        } catch (ApplicationException e) {
            throw new ServletException("Failed to get PolicyCMServer.", e);
        }
        _ajaxPath = AjaxServletUtil.getAjaxPath(servletContext);
        
        super.init(filterConfig);
    }
    
    public boolean checkAccess(HttpServletRequest httpRequest, 
                               HttpServletResponse httpResponse) 
    throws ServletException
    {   
        try {        
            // Only the first element, the user, is read here; a null user is denied without
            // consulting the CM server.
            Object[] userAndCaller = getUserAndCaller(httpRequest, httpResponse);            
            User user = (User) userAndCaller[0];
            
            if (user == null) {
                return false;
            }
            
            return CMUserUtil.isCMUser(user, _cmServer);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, 
                        "checkAccess", 
                        "Could not verify that user was CM-user", e);

            return false;
        }
    }
    
    @Override
    public String getRedirectURL() {
        // With no redirect URL configured in the superclass there is nothing to append the message
        // to, so null is returned.
        if (redirectURL == null) {
            return null;
        }
          
        String accessMessage;

        try {
            // The message key travels as the accessMessage query parameter. UTF-8 is a charset
            // every Java platform must support, so the catch is not expected to run.
            accessMessage = URLEncoder.encode("cm.msg.IsNotCMUser", "UTF-8");            
        } catch (UnsupportedEncodingException e) {    
            throw new RuntimeException("Missing encoding", e);
        }
        
        return redirectURL + "?accessMessage=" + accessMessage;
    }
    
    @Override
    protected void redirectAccessDenied(HttpServletRequest httpRequest, HttpServletResponse httpResponse) 
    throws IOException
    {   
        // Requests whose servlet path starts with the AJAX path get a written response instead of
        // the inherited redirect.
        if (httpRequest.getServletPath().startsWith(_ajaxPath)) {
           AjaxServletUtil.respondWithNotCmUser(httpResponse, new ResourceBundleUtil().getDefaultResourceBundle(_cmServer));
        }
        else {
           super.redirectAccessDenied(httpRequest, httpResponse);
        }
    }
}
