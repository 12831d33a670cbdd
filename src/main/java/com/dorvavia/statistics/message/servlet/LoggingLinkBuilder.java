package com.dorvavia.statistics.message.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Builder of Dorvavia logging links.  Logging links are links to the 
 * dorvavia logging servlet. It is configured by setting up context
 * parameter <tt>dorvavia.logging.url</tt> in your web.xml
 * to the url of the logging servlet. The logging servlet is normally
 * named "Logging" and is mounted on /logging/LoggingServlet. We
 * strongly recomend that you set up another Logging in your own
 * web-application with a configuration properties file such that
 * you can intercept logging by modifying your properties.
 * 
 * To mount a special Logging  servlet with your own properties for
 * the Dorvavia log-messages that are allready there do this in your
 * web.xml.
 * <pre>
 *   &lt;servlet&gt;
 *     &lt;servlet-name&gt;Logging&lt;/servlet-name&gt;
 *
 *     &lt;servlet-class&gt;com.dorvavia.statistics.message.servlet.LoggingServlet&lt;/servlet-class&gt;
 *
 *     &lt;init-param&gt;
 *       &lt;param-name&gt;cps-config-file&lt;/param-name&gt;
 *       &lt;param-value&gt;com/acme/web/config.properties&lt;/param-value&gt;
 *     &lt;/init-param&gt;
 *   &lt;/servlet&gt;
 *
 *   &lt;servlet-mapping&gt;
 *     &lt;servlet-name&gt;Logging&lt;/servlet-name&gt;
 *     &lt;url-pattern&gt;/logging/LoggingServlet&lt;/url-pattern&gt;
 *   &lt;/servlet-mapping&gt;
 * </pre>
 */

@PublicApi
public class LoggingLinkBuilder
{
    protected static final String CLASS = LoggingLinkBuilder.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
        
    /**
     * The raw init parameter value. It is never null once construction succeeds.
     */
    String url;
        
    /**
     * Creates a new link builder. The parameters of this link builder
     * are initialized from  <tt>context</tt> by reading the a the
     * url to to the logging service  <tt>dorvavia.logging.url</tt>. It
     * does not have to be a full URL, it can be a absolute path within
     * the identical server or a full url. 
     * @param context  the servlet context
     */

    public LoggingLinkBuilder(ServletContext context)
    {
        url = context.getInitParameter("dorvavia.logging.url");

        if (url == null) {
            // A missing parameter fails construction, not each later link.
            throw new NullPointerException("dorvavia.logging.url not set, can't build links");
        }
    }

    /**
     * Fetch a URL pointing to the dorvavia.logging.url servlet.
     */
    public URL getLoggingURL(HttpServletRequest request)
        throws MalformedURLException
    {
        if (url.startsWith("http:")) {
            return new URL(url);
        } else {
            return new URL(new URL(request.getRequestURL().toString()), url);
        }
    }

    /**
     * Fetch a URL pointing to the logging servlet and attach a set of URL
     * parameters to it.
     * @param parameters The key value mapping contains a set of
     *  tracking parameters.
     */
    public URL getLoggingURL(HttpServletRequest request, Map parameters)
        throws MalformedURLException
    {
        // Query parameters are appended to the resolved URL. The map must hold what URLUtil
        // expects.
        URL result = getLoggingURL(request);
        
        return URLUtil.appendMultipleQueryParameters(result, parameters);
    }
}
