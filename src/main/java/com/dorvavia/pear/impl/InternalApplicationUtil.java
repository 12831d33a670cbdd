/*
 * Finds the current Application for servlet code and fetches components from it. The request and
 * context lookups each fall back to ApplicationFactory.getNewStyleApplication and throw
 * ApplicationException when neither source yields an application. The component getters build on
 * these lookups.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.pear.ApplicationFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

public class InternalApplicationUtil
{
    /**
     * Request attribute key that getApplication(ServletRequest) checks first.
     */
    public static final String APPLICATION_REQUEST_ATTR = "p.application";

    public static Application getApplication(ServletRequest request)
            throws ApplicationException
    {
        Application app = (Application) request
                .getAttribute(APPLICATION_REQUEST_ATTR);

        if (app == null) {
            // fallback
            app = ApplicationFactory.getNewStyleApplication();
        }

        if (app == null) {
            throw new ApplicationException("An Application could not be found.");
        }
        
        return app;
    }

    public static Application getApplication(ServletContext context)
            throws ApplicationException
    {
        Application app = null;

        try {
            // Any exception here is swallowed and treated like a missing application, so the
            // fallback below still runs.
            app = ApplicationServletUtil.getApplication(context);
        } catch (Exception ignore) {
        }

        if (app == null) {
            // fallback
            app = ApplicationFactory.getNewStyleApplication();
        }

        if (app == null) {
            throw new ApplicationException("An Application could not be found.");
        }
        
        return app;
    }

    public static CmClient getCmClient(ServletRequest request)
            throws ApplicationException
    {
        // Returns the application's preferred component for the CmClient type, cast to CmClient.
        return (CmClient) getApplicationComponent(getApplication(request),
                CmClient.class);
    }

    public static CmClient getCmClient(ServletContext context)
            throws ApplicationException
    {
        return (CmClient) getApplicationComponent(getApplication(context),
                CmClient.class);
    }

    /**
     * Looks up a component by name in the servlet application only. Unlike
     * getApplication(ServletContext), it neither falls back to getNewStyleApplication nor catches
     * failures of the lookup. A missing application or component raises ApplicationException.
     */
    public static ApplicationComponent getPafApplicationComponent(
            ServletContext context, String name)
            throws ApplicationException
    {
        Application application = null;

        application = ApplicationServletUtil.getApplication(context);

        if (application == null) {
            throw new ApplicationException(
                    "Application not present, though application name "
                            + " was configured.");
        }

        ApplicationComponent component = application
                .getApplicationComponent(name);

        if (component == null) {
            throw new ApplicationException(
                    "No application component with name '" + name
                            + "' present in application.");
        }

        return component;
    }

    public static ApplicationComponent getApplicationComponent(
            Application application,
            Class<? extends ApplicationComponent> wantedType)
            throws ApplicationException
    {
        // Checked here because the CmClient getters pass in whatever getApplication returned.
        if (null == application) {
            throw new ApplicationException("Application was null.");
        }

        try {
            return application.getPreferredApplicationComponent(wantedType);
        } catch (IllegalApplicationStateException e) {
            // IllegalApplicationStateException from the application is rewrapped, so callers only
            // have to handle ApplicationException.
            throw new ApplicationException("Could not get component of type "
                    + wantedType, e);
        }
    }
}
