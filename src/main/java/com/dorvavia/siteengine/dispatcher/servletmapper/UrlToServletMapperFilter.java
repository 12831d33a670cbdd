/*
 * Forwards requests whose path matches a configured regex to another servlet in the same context.
 * init reads the urlPattern and servletName parameters into a UrlToServletMapper and must run
 * before any request is filtered. doFilter then records the requested URL, joins servlet path and
 * path info, and tests that path against the pattern. On a match the request is forwarded to
 * servletName followed by the path and the chain stops here; otherwise the request continues down
 * the chain unchanged.
 */
package com.dorvavia.siteengine.dispatcher.servletmapper;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.servlet.RequestUrlFactory;
import com.dorvavia.siteengine.dispatcher.mode.RequestedUrlInRequest;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A class filter that makes it possible to delegate requests for specific urls to another servlet.<p>
 * <code>
 * Example:<br/>
 * <br/>
 * 	&lt;filter-mapping><br/>
 *  &nbsp;&lt;filter-name>UrlMapperClassFilter&lt;/filter-name><br/>
 *  &nbsp;&lt;servlet-name>SiteEngineServlet&lt;/servlet-name><br/>
 *  &nbsp;&lt;dispatcher>FORWARD&lt;/dispatcher><br/>
 *  &lt;/filter-mapping><br/>
 *  &lt;filter><br/>
 *  &nbsp;&lt;filter-name>UrlMapperClassFilter&lt;/filter-name><br/>
 *  &nbsp;&lt;filter-class>com.dorvavia.siteengine.dispatcher.servletmapper.UrlToServletMapperFilter<br/>
 *  &lt;/filter-class><br/>
 *  &nbsp;&lt;init-param><br/>
 *  &nbsp;&nbsp;&lt;param-name>urlPattern&lt;/param-name><br/>
 *  &nbsp;&nbsp;&lt;param-value>.*var=program=.*&lt;/param-value><br/>
 *  &nbsp;&lt;/init-param><br/>
 *  &nbsp;&lt;init-param><br/>
 *  &nbsp;&nbsp;&lt;param-name>servletName&lt;/param-name><br/>
 *  &nbsp;&nbsp;&lt;param-value>/programservlet&lt;/param-value><br/>
 *  &nbsp;&lt;/init-param><br/>
 *  &lt;/filter><br/>
 * </code> 
 * 
 */
public final class UrlToServletMapperFilter implements Filter
{
    private static Logger logger = LogUtil.getLog(UrlToServletMapperFilter.class);

    private UrlToServletMapper urlToServletMapper;
    private javax.servlet.ServletContext servletContext;
    private RequestedUrlInRequest requestedUrlInRequest;

    public void destroy()
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        // The chain is continued only when no forward was attempted; after a forward the target
        // servlet has handled the request.
        if (doFilter(httpRequest, httpResponse))
        {
            chain.doFilter(httpRequest, httpResponse);
        }

        postFilter(request, response, chain);
    }

    private void postFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    {
    }

    private boolean doFilter(HttpServletRequest request, HttpServletResponse response)
            throws ServletException
    {
        // Called before matching and forwarding, so the URL is recorded while the request still
        // carries the path it arrived with.
        requestedUrlInRequest.saveRequestedUrlIfNotAlreadySaved(request);

        String servletPath = getServletPath(request);
        
        // Matcher.matches requires the whole path to match, not just a part: pattern
        // /programs/a-z.* matches /programs/a-z/list but not /site/programs/a-z/list.
        String matchingServlet = urlToServletMapper.getMatchingServlet(servletPath);
        
        logFineInfo(servletPath, matchingServlet);

        // forward to the matching servlet, otherwise continue the filter chain
        if (matchingServlet != null)
        {
            forwardRequestToMatchingServlet(request, response, servletPath, matchingServlet);
            // False is returned whether or not a dispatcher was found, so the chain is not
            // continued in either case.
            return false;
        }

        return true;
    }

    private void forwardRequestToMatchingServlet(HttpServletRequest request,
            HttpServletResponse response, String servletPath, String matchingServlet)
            throws ServletException
    {
        // The servlet name is used as a path prefix: servletName /programservlet and path /site/x
        // give /programservlet/site/x.
        String path = matchingServlet + servletPath;
    
        RequestDispatcher dispatcher = servletContext.getRequestDispatcher(path);
    
        if (dispatcher != null)
        {
            try
            {
                dispatcher.forward(request, response);
            }
            catch (Exception e)
            {
                // RuntimeException and ServletException pass through unchanged; any other
                // exception, such as an IOException from the forward, is wrapped in a
                // ServletException to fit this method's throws clause.
                if (e instanceof RuntimeException) 
                    throw (RuntimeException) e;
                else if (e instanceof ServletException) 
                    throw (ServletException) e;
                else 
                    throw new ServletException(e);
            }
        } 
        else 
        {
            logger.log(Level.WARNING, "Unable to get dispatcher for path: " + path + ". Ignoring filter.");
        }
    }

    private void logFineInfo(String servletPath, String matchingServlet)
    {
        // The check avoids building the message string when FINE logging is off.
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Servlet path: " + servletPath + " Matching servlet: "
                    + matchingServlet);
        }
    }

    private String getServletPath(HttpServletRequest request)
    {
        // getPathInfo returns null when there is no extra path info, so an empty string stands in
        // for it; servlet path /site with path info /a/b gives the tested path /site/a/b.
        String pathInfo = StringUtil.notEmpty(request.getPathInfo(), "");
        String servletPath = request.getServletPath() + pathInfo;
        return servletPath;
    }

    public void init(FilterConfig config) throws ServletException
    {
        servletContext = config.getServletContext();

        urlToServletMapper = new UrlToServletMapper();
        // A malformed pattern makes Pattern.compile throw during init, so the filter fails to
        // start instead of failing on each request.
        String urlPattern = config.getInitParameter("urlPattern");
        String servletName = config.getInitParameter("servletName");
        urlToServletMapper.setServlet(servletName);
        urlToServletMapper.setUrlPattern(urlPattern);

        requestedUrlInRequest = new RequestedUrlInRequest(new RequestUrlFactory());
    }
}
