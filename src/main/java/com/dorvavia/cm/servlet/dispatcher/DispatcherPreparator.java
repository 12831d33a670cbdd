/*
 * Chooses a ContentDispatcher for each request and stores it as a request attribute, which later
 * code reads through getDispatcher. A default dispatcher can be named by the filter's init
 * parameter. Each site may name its own class in its content's configuration, and otherwise
 * inherits the default. Dispatchers are created by reflection, given the filter's cm server when
 * they extend AbstractContentDispatcher, and then initialised with the "dispatcher."
 * sub-configuration. When neither the site config nor an earlier step supplies one, a built-in
 * dispatcher using the www mode is used.
 */
package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.ServletUtil;
import com.dorvavia.cm.servlet.dispatcher.impl.Destroyable;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Puts the content dispatcher configured for the site into the request.
 */
@PublicApi
public class DispatcherPreparator extends RequestPreparator
{
    /**
     * Filter parameter to set the content dispatcher class to use.
     * All parameters with name beginning with 'dispatcher.' are passed to the init
     * method of the content dispatcher.
     */
    public final static String DISPATCHER_CFG = "dispatcher";

    /** Name of the default output template mode, for use in the content dispatcher. */
    public final static String DEFAULT_OUTPUTTEMPLATE_MODE = "www";

    private final static String CLASS = DispatcherPreparator.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Name of the attribute in the request that contains the content
     * dispatcher used.
     */
    private static final String DISPATCHER_ATTR = CLASS + ".dispatcher";

    /**
     * Fallback dispatcher built once for the class; its instance initializer sets the default mode
     * to www because it never passes through init(ConfigRead).
     */
    private static final ContentDispatcher DEF_DISPATCHER = new SimpleContentDispatcher()
    {
        {
            init(DEFAULT_OUTPUTTEMPLATE_MODE);
        }
    };

    public void init(FilterConfig config) throws ServletException
    {
        super.init(config);

        try
        {
            // Fills the dispatcher of the default config, which configureConfig copies to sites
            // that name no dispatcher of their own.
            DispatcherPreparatorConfig filterConfig = (DispatcherPreparatorConfig) defaultConfig;

            String dispatcherCName = config.getInitParameter(DISPATCHER_CFG);
            // Without the init parameter the default config keeps a null dispatcher, and doFilter
            // later substitutes DEF_DISPATCHER.
            if (dispatcherCName != null)
            {
                // Class.forName and newInstance need a public no-argument constructor. Any
                // failure, including a class that is not a ContentDispatcher, ends in the catch
                // below.
                Class dispatcherClass = Class.forName(dispatcherCName);

                filterConfig.dispatcher =
                        (ContentDispatcher) dispatcherClass.newInstance();
                // The server is set before init so that init already sees the filter's cm server.
                // The field is static, so this also changes it for every other
                // AbstractContentDispatcher.
                if (filterConfig.dispatcher instanceof AbstractContentDispatcher)
                {
                    ((AbstractContentDispatcher) filterConfig.dispatcher).setCMServer(
                        cmServer);
                }

                filterConfig.dispatcher.init(getSubConfig(
                        DISPATCHER_CFG + ".", config));

                logger.config(filterName +
                        ": Dispatcher instantiated:" +
                        filterConfig.dispatcher);
            }
        }
        catch (Exception e)
        {
            // The cause is both logged and wrapped, so a bad dispatcher setting stops filter
            // initialisation.
            String msg = "Error during filter init in filter " + filterName;
            logger.log(Level.SEVERE, msg, e);
            throw new ServletException(msg, e);
        }
    }

    public static ContentDispatcher getDispatcher(ServletRequest request)
    {
        return (ContentDispatcher) request.getAttribute(DISPATCHER_ATTR);
    }

    protected boolean doFilter(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Continues only when the base preparator accepted the request; otherwise it returns false
        // and sets no dispatcher.
        if (super.doFilter(request, response))
        {
            DispatcherPreparatorConfig config = (DispatcherPreparatorConfig)
                    getConfiguredConfig(getSiteContentId(request));

            // A dispatcher placed in the request by an earlier step is kept when the site names
            // none. The default is written into the config object, so later requests that get the
            // same object skip this branch.
            if (config.dispatcher == null && getDispatcher(request) == null)
            {
                config.dispatcher = DEF_DISPATCHER;
                if (config.dispatcher instanceof AbstractContentDispatcher)
                {
                    ((AbstractContentDispatcher) config.dispatcher).setCMServer(
                        cmServer);
                }
            }

            // For example, if the site config has no dispatcher and the request already carries
            // one, config.dispatcher stays null and the existing attribute is left as it is.
            if (config.dispatcher != null)
            {
                request.setAttribute(DISPATCHER_ATTR, config.dispatcher);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    protected void configureConfig(RequestPreparatorConfig config) throws ServletException
    {
        super.configureConfig(config);

        DispatcherPreparatorConfig filterConfig = (DispatcherPreparatorConfig) config;

        // Used only in log and error messages when the site id is missing.
        String site = "Unknown";

        if (config != null && config.siteContentId != null)
        {
            site = config.siteContentId.getContentIdString();
        }

        try
        {
            ContentRead siteContent =
                    cmServer.getContent(config.siteContentId);

            // The dispatcher class comes from the site content's configuration for this filter's
            // name, not from the filter init parameters.
            ConfigRead configRead = ServletUtil.getConfig(
                    siteContent, filterName);

            String dispatcherCName =
                    configRead.getString(DISPATCHER_CFG, false);

            if (dispatcherCName != null)
            {
                Class dispatcherClass = Class.forName(dispatcherCName);

                filterConfig.dispatcher =
                        (ContentDispatcher) dispatcherClass.newInstance();
                if (filterConfig.dispatcher instanceof AbstractContentDispatcher)
                {
                    ((AbstractContentDispatcher) filterConfig.dispatcher).setCMServer(
                        cmServer);
                }

                filterConfig.dispatcher.init(ServletUtil.getSubConfig(
                        DISPATCHER_CFG + ".", configRead));

                logger.config(filterName +
                        ": Dispatcher for site " + site + " instantiated: " + filterConfig.dispatcher);
            }
            else
            {
                // A site without its own setting shares the default config's dispatcher instance,
                // which may be null.
                filterConfig.dispatcher = ((DispatcherPreparatorConfig) defaultConfig).dispatcher;
                logger.config(filterName +
                        ": Dispatcher for site " + site + " defaulted to " + filterConfig.dispatcher);
            }
        }
        catch (Exception e)
        {
            // Any failure, including class loading and dispatcher init, is wrapped together with
            // the site id.
            throw new ServletException("Could not configure dispatcher preparator for site:" + site, e);
        }
    }

    public void destroy()
    {
        DispatcherPreparatorConfig filterConfig = (DispatcherPreparatorConfig) defaultConfig;

        // Only the default config's dispatcher is destroyed here, and only if it implements
        // Destroyable.
        if (filterConfig.dispatcher instanceof Destroyable)
        {
            ((Destroyable) filterConfig.dispatcher).destroy();
        }

        super.destroy();
    }


    protected RequestPreparatorConfig getNewConfig()
    {
        return new DispatcherPreparatorConfig();
    }

    /**
     * Per-site config extended with the chosen dispatcher. getNewConfig returns this type, and the
     * casts in this class rely on each config being one.
     */
    protected class DispatcherPreparatorConfig extends RequestPreparatorConfig
    {
        public ContentDispatcher dispatcher;
    }
}
