/*
 * Holds the state and login handling shared by the import and export servlets, whose code reads
 * its package-private fields directly. init reads the optional "charset" init parameter, which
 * defaults to UTF-8, gets the CM and user servers from the servlet context, and builds a
 * namespace-aware DocumentBuilder. login sets the current caller, and logout clears it afterwards.
 * logout also ends the user session, but only when login itself performed the login.
 */
package com.dorvavia.cm.xml.webservice;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.jsp.UserFactory;
import com.dorvavia.user.server.servlet.UserHttpServletRequest;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XMLWebServiceServletHelper
{
    final protected static String CLASS = XMLWebServiceServletHelper.class.getName();
    final protected static Logger logger = Logger.getLogger(CLASS);

    UserFactory userFactory;
    PolicyCMServer cmServer;
	UserServer userServer;
    DocumentBuilder documentBuilder;
    String charset = "UTF-8";
    
    /**
     * Returns true only when this call logged in. A request that is already a
     * UserHttpServletRequest reuses its caller and returns false, so logout leaves that session
     * alone.
     */
    boolean login(HttpServletRequest request) throws Exception{
        if( request instanceof UserHttpServletRequest ){
        	cmServer.setCurrentCaller(((UserHttpServletRequest) request).getCaller());
        	return false;
        }
        
        String username = request.getParameter("username");
        String password = request.getParameter("password");

        return login(username, password);
    }

	private boolean login(String username, String password) throws Exception {
		boolean loggedIn = false;
		// If either credential is missing or empty, no caller is set and false is returned.
		if (username != null && password != null && username.length() > 0
		        && password.length() > 0) {
			Caller caller = userServer.loginAndMerge(username, password, null);
			
			cmServer.setCurrentCaller(caller);
			loggedIn = true;
		}
		return loggedIn;
	}

	void logout(boolean loggedIn) throws Exception {
		// Guards the case where init never obtained a CM server.
		if (cmServer == null) {
			return;
		}

		Caller caller = cmServer.getCurrentCaller();

		// The session is ended only for a login made here that still has a caller with a user id.
		if (loggedIn && (caller != null) && (caller.getUserId() != null)) {
		    userServer.getUserByUserId(caller.getUserId()).logout(caller);
		}

		// Cleared in every case, including callers taken from the request, so none is left set
		// after the request.
		cmServer.setCurrentCaller(null);
	}

    public void init( ServletConfig config )
        throws ServletException
    {
        String tentativeCharset = null;
        tentativeCharset = config.getInitParameter("charset");
        // Without the init parameter, the default "UTF-8" is kept.
        if(tentativeCharset != null){
            charset = tentativeCharset;
        }

        try {
            ServletContext context = config.getServletContext();
            cmServer = InternalApplicationUtil.getCmClient(context).getPolicyCMServer();
            userServer = InternalApplicationUtil.getCmClient(context).getUserServer();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            documentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new ServletException("Can't create XML parser!" , e );
        } catch (ApplicationException e) {
            throw new ServletException("Can't get CM or user server" , e );
        }
    }

    /**
     * Answers 401 with the exception's message; the exception itself is logged only at FINE level.
     */
    void doAuthenticationFailure(HttpServletResponse response, Exception e)
        throws ServletException, IOException
    {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        if (logger.isLoggable(Level.FINE)) {
            logger.throwing(CLASS, "doAuthenticationFailure", e);
        }
    }

}
