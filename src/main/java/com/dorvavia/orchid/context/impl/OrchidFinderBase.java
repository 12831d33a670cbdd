/*
 * Implements the shared, per-servlet side of OrchidFinder. It reads settings from the servlet
 * config, the servlet-context init parameters and the application config handler, lazily builds
 * the application object, session handler, path handler and state manager under synchronized
 * getters, and creates an OrchidContextImpl with a device for each request. readBaseConfig copies
 * settings into the protected fields, which getPathHandler reads when it first builds the handler,
 * so readBaseConfig has to run before that. resetAll drops three of the cached helpers so that
 * their getters rebuild them. Message bundles come from the CM server, and locales are kept as
 * servlet-context attributes whose names start with LOCALE_PREFIX.
 */
package com.dorvavia.orchid.context.impl;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.servlet.ApplicationNameNotFoundException;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.util.impl.ResourceBundleUtil;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.impl.AjaxDevice;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.OrchidFinder;
import com.dorvavia.orchid.context.PathHandler;
import com.dorvavia.orchid.session.impl.SessionHandler;
import com.dorvavia.orchid.session.impl.StateManager;
import com.dorvavia.orchid.util.impl.ApplicationConfigHandler;
import com.dorvavia.orchid.util.impl.ServletConfigHandler;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * Abstract implementation of OrchidFinder
 */
public abstract class OrchidFinderBase implements OrchidFinder
{
    private static Logger LOG = LogUtil.getLog();

    /** ServletContext prefix for ResourceBundle Locales */
    public final static String LOCALE_PREFIX = "LOCALE";

    /**
     * Must be set before most methods are used; getName, the init-parameter getters and
     * getMessageBundle(Locale) all dereference it.
     */
    private ServletConfig servletConfig;

    private OrchidApplication orchidApplication;

    private SessionHandler sessionHandler;

    private PathHandler pathHandler;

    private StateManager stateManager;

    private ApplicationConfigHandler appConfigHandler;

    private ServletConfigHandler servletConfigHandler;

    /**
     * These defaults last only until readBaseConfig runs, which assigns the init-parameter value
     * even when it is null because the parameter is absent.
     */
    protected String loginURL = "orchid";

    protected String logoutURL = "orchid";

    protected String imageDir = "images";

    protected String scriptDir = "script";

    protected String stylesheetDir = "stylesheets";

    protected String contentType = "text/html;charset=UTF-8";

    /**
     * If bufferSize is not configured, readBaseConfig replaces this value with the 131072 fallback
     * from getBufferSize.
     */
    protected int bufferSize = 65536;

    protected String[] skinNames = new String[] {"default"};

    public ServletConfig getServletConfig()
    {
        return servletConfig;
    }

    public void setServletConfig(ServletConfig servletConfig)
    {
        this.servletConfig = servletConfig;
    }

    public String getName()
    {
        return servletConfig.getServletName();
    }

    public void setApplicationConfigHandler(ApplicationConfigHandler appConfigHandler)
    {
        this.appConfigHandler = appConfigHandler;
    }

    public ApplicationConfigHandler getApplicationConfigHandler()
    {
        return appConfigHandler;
    }


    public void setServletConfigHandler(ServletConfigHandler servletConfigHandler)
    {
        this.servletConfigHandler = servletConfigHandler;
    }

    public ServletConfigHandler getServletConfigHandler()
    {
        return servletConfigHandler;
    }

    /**
     * Needs servletConfig, because getAvailableSkinNames and the URL and directory getters read
     * from it. A null appConfigHandler is tolerated only by getBufferSize.
     */
    public void readBaseConfig()
    {
        this.bufferSize = getBufferSize();
        this.loginURL = getLoginURL();
        this.logoutURL = getLogoutURL();
        this.imageDir = getImageDir();
        this.scriptDir = getScriptDir();
        this.stylesheetDir = getStyleSheetDir();
        this.skinNames = getAvailableSkinNames();
    }

    protected int getBufferSize()
    {
        try
        {
            // Any RuntimeException leads to the fallback below, including a missing key or a null
            // appConfigHandler.
            return appConfigHandler.getInt("bufferSize");
        } catch(RuntimeException re)
        {
            // Not configured; use the default below
        }

        int bufferSize = 131072;
        return bufferSize;
    }

    protected String getErrorReportAddress()
    {
        return appConfigHandler.getString("errorReportAddress");
    }

    protected String getRequestHandlerUri()
    {
        return servletConfig.getInitParameter("requestHandlerUri");
    }

    protected String getLoginURL()
    {
        return servletConfig.getServletContext().getInitParameter("loginURL");
    }

    protected String getLogoutURL()
    {
        return servletConfig.getServletContext().getInitParameter("logoutURL");
    }

    protected String getImageDir()
    {
        return servletConfig.getServletContext().getInitParameter("dirImages");
    }

    protected String getScriptDir()
    {
        return servletConfig.getServletContext().getInitParameter("dirScripts");
    }

    protected String getStyleSheetDir()
    {
        return servletConfig.getServletContext().getInitParameter("dirStylesheets");
    }

    protected String getSkinDir() {
        return servletConfig.getServletContext().getInitParameter("dirSkins");
    }

    protected String getDefaultSkin() {
        return servletConfig.getServletContext().getInitParameter("defaultSkin");
    }

    protected String[] getAvailableSkinNames()
    {
    	String skinDir = getSkinDir();

    	if (skinDir == null)
    	{
            LOG.log(Level.WARNING, "Skin dir name is null");
            
            return new String[0];
    	}
    	
    	// Normalises the directory so that it starts with a slash; "skins" becomes "/skins".
    	if (!skinDir.startsWith("/"))
    	{
    		skinDir = "/" + skinDir;
    	}
    	
    	LOG.log(Level.FINE, "Skin dir is: " + skinDir);        
        
        // Copies the container's listing into a mutable set so the CM directory entries can be
        // added to it.
        Set paths = servletConfig.getServletContext().getResourcePaths(skinDir);
        
        if (paths != null) {        
        	paths = new HashSet(paths);
        }
        else
        {
        	paths = new HashSet();
        }
        
        try {
        	CmClient cmClient = InternalApplicationUtil.getCmClient(servletConfig.getServletContext());
        	Application application = InternalApplicationUtil.getApplication(servletConfig.getServletContext());
	        // Skins are also read from the CM content whose external id is "p.webapp." followed by
	        // the application name. Only directory entries are added, in the form skinDir + "/" +
	        // name.
	        ContentId resourceContentId = new ExternalContentId("p.webapp." + application.getName());
	
	        ContentRead resourceContent =
	            cmClient.getPolicyCMServer().getContent(resourceContentId);
	        
	        ContentFileInfo[] skinFiles = resourceContent.listFiles(skinDir, false);
	        
	        for (ContentFileInfo contentFileInfo : skinFiles) {
	        	if (contentFileInfo.isDirectory()) {
	        		paths.add(skinDir + "/" + contentFileInfo.getName());
	        	}
			}
        }
        catch(Exception e) {
        	// Any failure on the CM side is logged, and the servlet-context paths found so far are
        	// still used.
        	LOG.log(Level.WARNING, "Error while reading skins on web application resource content.", e);
        }
        
        if (paths == null) {
            LOG.log(Level.WARNING, "No skin directories found in webapp dir " + skinDir);
            
            return new String[0];
        }

        ArrayList sortedPaths = new ArrayList();

        Iterator iter = paths.iterator();

        while (iter.hasNext())
        {
			String path = (String) iter.next();

			// Strips the directory prefix and then the slashes: "/skins/blue/" and "/skins/blue"
			// both become "blue".
			path = path.substring(skinDir.length());
			
			// Handle cases with format /webapp/skins/ and /webapp/skins
			
            if (path.startsWith("/"))
			{
				path = path.substring(1);
			}
            
			if (path.endsWith("/"))
			{
				path = path.substring(0, path.length() - 1);
			}
			
			// Skip directories starting with dot or underscore

            if (!path.startsWith(".") && !path.startsWith("_"))
			{
				sortedPaths.add(path);
			}
		}

        // Sorted in natural String order, so "Blue" comes before "aqua".
        Collections.sort(sortedPaths);

        return (String[]) sortedPaths.toArray(new String[0]);
    }

    public synchronized OrchidApplication getOrchidApplication()
    {
        // If creation fails and returns null, the next call tries again.
        if (orchidApplication == null)
        {
            orchidApplication = createOrchidApplication();
        }

        return orchidApplication;
    }

    private OrchidApplication createOrchidApplication()
    {
        OrchidApplication application = null;
        String className = servletConfig.getServletContext().
            getInitParameter("application");

        try
        {
            // Class name comes from the "application" context init parameter. A missing name or a
            // class that cannot be loaded or instantiated is logged and yields null.
            application = (OrchidApplication) Class.forName(className).newInstance();
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Could not create OrchidApplication for " + className, e);
        }

        return application;
    }

    public synchronized SessionHandler getSessionHandler()
    {
        if (sessionHandler == null)
        {
            sessionHandler = createSessionHandler();
        }

        return sessionHandler;
    }

    private SessionHandler createSessionHandler()
    {
        String className = servletConfig.getServletContext()
                .getInitParameter("sessionHandler");
        
        if (className == null) {
            // Used when no "sessionHandler" context init parameter is given.
            className = "com.dorvavia.orchid.session.impl.SimpleSessionHandler";
        }

        try
        {
            return (SessionHandler) Class.forName(className).newInstance();
        }
        catch (Exception e)
        {
            String message = String.format(
                    "Could not instansiate session handler '%s'.", className);

            LOG.log(Level.SEVERE, message, e);

            // Unlike createOrchidApplication, a failure here is rethrown rather than returned as
            // null.
            throw new RuntimeException(message, e);
        }
    }

    public synchronized PathHandler getPathHandler()
    {
        if (pathHandler == null)
        {
            // Built once from the fields set by readBaseConfig and then shared by every context
            // until resetAll. Skin names are scanned again here instead of reusing the skinNames
            // field.
            pathHandler = new PathHandler();
            pathHandler.setRequestHandlerURL(getRequestHandlerUri());
            pathHandler.setLoginURL(loginURL);
            pathHandler.setLogoutURL(logoutURL);
            pathHandler.setScriptDir(scriptDir);
            pathHandler.setStylesheetDir(stylesheetDir);
            pathHandler.setImageDir(imageDir);
            pathHandler.setSkinName(getDefaultSkin());
            pathHandler.setAvailableSkinNames(getAvailableSkinNames());
        }

        return pathHandler;
    }

    public ResourceBundle getMessageBundle(Locale locale)
    {
        return getMessageBundle(locale,servletConfig.getServletContext());
    }
    
    public static ResourceBundle getMessageBundle(Locale locale, ServletContext servletContext)
    {
        try
        {
            // The two listed exceptions are logged and produce a null bundle; any other exception
            // propagates to the caller.
            PolicyCMServer cmServer = InternalApplicationUtil.getCmClient(servletContext).getPolicyCMServer();

            return new ResourceBundleUtil().getResourceBundle(cmServer, locale);
        } 
        catch (ApplicationNotRunningException e)
        {
            LOG.log(Level.WARNING, "Not able to get message bundle", e);
        } 
        catch (ApplicationException e)
        {
            LOG.log(Level.WARNING, "Not able to get message bundle", e);            
        }
        
        return null;
    }
    
    public List getAvailableLocales()
    {
        Enumeration attributeNames = servletConfig.getServletContext().getAttributeNames();

        List locales = new ArrayList();

        while (attributeNames.hasMoreElements())
        {
            String attributeName = (String) attributeNames.nextElement();

            // Collects the value of every context attribute whose name starts with "LOCALE", such
            // as one stored under "LOCALEen_US" by setLocale.
            if (attributeName.startsWith(LOCALE_PREFIX))
            {
                locales.add(servletConfig.getServletContext().getAttribute(attributeName));
            }
        }

        return locales;
    }

    public Locale getLocale(String localeString)
    {
        // Looks up the key LOCALE_PREFIX + localeString, for example "LOCALEen_US"; returns null
        // when that locale was never stored.
        return (Locale)servletConfig.getServletContext().getAttribute(LOCALE_PREFIX + localeString);
    }

    /**
     * Set a locale by storing it in the servlet context.
     * @param locale to set
     */
    public void setLocale(Locale locale)
    {
        setLocale(locale,servletConfig.getServletContext());
    }
    
    /**
     * Set a locale by storing it in the given servlet context.
     * 
     * @param locale to set
     * @param servletContext the servlet context to store the locale in 
     */
    public static void setLocale(Locale locale, ServletContext servletContext)
    {
        // Keys the attribute by Locale.toString, so en_US is stored under "LOCALEen_US" and
        // replaces any earlier entry for it.
        servletContext.setAttribute(LOCALE_PREFIX + locale.toString(), locale);
    }

    public synchronized StateManager getStateManager()
    {
        if (stateManager == null)
        {
            stateManager = new StateManager();
        }

        return stateManager;
    }

    public void resetAll()
    {
        // stateManager and the config handlers are kept; the three fields nulled here are rebuilt
        // on their next get call.
        orchidApplication = null;
        sessionHandler = null;
        pathHandler = null;
    }

    public OrchidContext makeOrchidContext(ServletRequest request,
            ServletResponse response)
    {
    	return makeOrchidContext(request, response, false);
    }
    
    public OrchidContext makeOrchidContext(ServletRequest request,
        ServletResponse response, boolean asynchronous)
    {
        try
        {
            // Per the Servlet API, the buffer size cannot change once the response is committed,
            // so that case is skipped.
            if(!response.isCommitted()) {
                response.setBufferSize(bufferSize);
            }

            response.setContentType(contentType);

            // createOrchidContext registers the new context as the thread's current one and pushes
            // its device.
            OrchidContextImpl orchidContext = (OrchidContextImpl)
                createOrchidContext(request, response, asynchronous);

            orchidContext.setContentType(contentType);

            PathHandler pathHandler = getPathHandler();
            orchidContext.setPathHandler(pathHandler);

            // Exposes these settings as request attributes to code that handles the request later.
            request.setAttribute("REQUEST_HANDLER_URI", getRequestHandlerUri());
            request.setAttribute("ERROR_REPORT_ADDRESS", getErrorReportAddress());

            return orchidContext;
        } catch (OrchidException e)
        {
            LOG.log(Level.SEVERE, "Could not prepare OrchidContext", e);

            return null;
        }
    }

    OrchidContext createOrchidContext(ServletRequest request, ServletResponse response, boolean asynchronous) throws OrchidException
    {
        OrchidContextImpl oc = new OrchidContextImpl(this);
        
        // Can be null when there is no servlet config or the application name is not found.
        oc.setApplication(getApplicationFromContext());

        ServletDevice device = createServletDevice(oc, request, response, asynchronous);

        // Pushed now so that the context's request, response and servlet context are available
        // from the start.
        oc.pushDevice(device);

        return oc;
    }

    private Application getApplicationFromContext()
    {
        try {
            ServletConfig servletConfig = getServletConfig();

            if (null == servletConfig)
            {
                return null;
            }

            return ApplicationServletUtil.getApplication(servletConfig.getServletContext());
        } catch (ApplicationNameNotFoundException e)
        {
            return null;
        }
    }

    ServletDevice createServletDevice(OrchidContext oc, ServletRequest request,
            ServletResponse response, boolean asynchronous)
    {
        ServletDevice device;
        
        // An asynchronous request gets an AjaxDevice, which is assigned as a ServletDevice;
        // otherwise a plain ServletDevice is used.
        if (asynchronous)
        {
            device = new AjaxDevice();
        }
        else
        {
            device = new ServletDevice();
        }
        
        device.init(oc, getServletConfig().getServletContext(), request, response);

        return device;
    }

    JspDevice createJspDevice(OrchidContext oc, PageContext pageContext)
    {
        // Used by OrchidContextImpl.pushNewDevice to wrap a JSP page context.
        JspDevice device = new JspDevice();
        device.init(oc, pageContext);

        return device;
    }
}
