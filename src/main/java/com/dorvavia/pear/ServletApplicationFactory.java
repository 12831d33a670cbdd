/*
 * Specialises ApplicationFactory for servlet containers. The context handed to createBootContent
 * is remembered and used to resolve the install root (the real path of /WEB-INF/), the config
 * directory beneath it, and the boot configuration named by the dorvavia.config init parameter.
 * createApplication removes the shutdown hook, so the application must be stopped explicitly, as
 * PEARServletContextListener does. Contexts are compared by their resolved boot names.
 */
package com.dorvavia.pear;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Creates and manages an Application inside a servlet container.
 * 
 * The ServletApplicationFactory gets its boot configuration from the
 * init parameter dorvavia.config of the ServletContext, as configured in
 * web.xml. A relative path is resolved against /WEB-INF/.
 */
@PublicApi
public class ServletApplicationFactory extends ApplicationFactory 
{
    private static ApplicationFactory theServletFactory = new ServletApplicationFactory();
    private ServletContext theServletContext;

    private ServletApplicationFactory() {
        super(ServletContext.class);
    }

    protected void destroy() {
        super.destroy();
        theServletContext = null;
        theServletFactory = null;
    }

    /**
     * Create an application for the given servlet context and remove the
     * shutdown hook.
     */
    public static synchronized Application createApplication(Object context) 
        throws ConfigReadException
    {       
        Application application = ApplicationFactory.createApplication(context);

        // stopping is not left to a shutdown hook
        ApplicationFactory.removeShutdownHook();

        return application;
    }

    public File defaultInstallRoot() {
	// Needs createBootContent to have stored the context first; before that theServletContext is
	// null.
	String realPath = theServletContext.getRealPath("/WEB-INF/");
	return new File(realPath);
    }

    File defaultConfigRoot() {
	return new File(defaultInstallRoot(), "config");
    }

    protected ContentRead createBootContent(Object context) {
	// Remember this context for later
	theServletContext = (ServletContext) context;

	String bootName = getBootName(theServletContext);

	return super.createBootContent(new String[] { bootName });
    }

    protected String getBootName(ServletContext servletContext) {
        String bootName = servletContext.getInitParameter("dorvavia.config");
        
        if(bootName == null) {
            throw new ConfigReadException("ServletContext.getInitParameter(\"dorvavia.config\") returned " +
                                          "null");
        }
        
        String realPath = servletContext.getRealPath("/WEB-INF/");
        
        if (realPath == null) {
            throw new ConfigReadException("Resource store for config not fixed yet");
        }
        
        // With realPath /srv/web/WEB-INF, a bootName of app.xml becomes /srv/web/WEB-INF/app.xml,
        // while /etc/app.xml or a file: or http: URL is kept as is.
        if (! bootName.startsWith(File.separator) &&
            ! bootName.startsWith("http:") &&
            ! bootName.startsWith("file:"))
        {
            File tmpFile = new File(realPath, bootName);
            
            bootName = tmpFile.getPath();
        }
        
        return bootName;
    }

    /**
     * Two servlet contexts are equal when their resolved boot names match; getBootName throws if
     * either lacks the init parameter.
     */
    protected boolean equals(Object context1, Object context2) {
        if(context1 instanceof ServletContext &&
           context2 instanceof ServletContext) {
            String bootName1 = getBootName((ServletContext) context1);
            String bootName2 = getBootName((ServletContext) context2);
            
            return bootName1.equals(bootName2);
        } else if(context1 == null && context2 == null) {
            return true;
        } else if(context1 == null) {
            return false;
        } else if(context2 == null) {
            return false;
        } else {
            return context1.equals(context2);
        }
    }
}
