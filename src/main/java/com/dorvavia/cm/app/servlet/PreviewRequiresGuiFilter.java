package com.dorvavia.cm.app.servlet;

import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Since the Preview webapp is meant for use by editors, not regular readers,
 * there is no point in running it without the admingui. If there is no admingui
 * then this is most likely the wrong webapp for this server.
 * 
 * If the situation arises somehow where the admingui and preview webapps are not
 * deployed to the same server, but this is still okay, then the system property
 * dorvavia.forcePreviewWithoutGui can be set to true to bypass this check and
 * make the preview webapp accessible anyway.
 * 
 */
public class PreviewRequiresGuiFilter implements Filter {
    private static final String FORCE_PREVIEW_SYSTEM_PROPERTY = "dorvavia.forcePreviewWithoutGui";
    
    private static final String NO_GUI_ERROR_MESSAGE =
        "Preview web application not available. Please see the servlet container logs for details.";

    private static final String NO_GUI_LOG_MESSAGE =
    "\n" +
    "The preview web application could not start. This is most likely \n" +
    "because this server is intended as a front server accessible to the \n" +
    "public, and should use the front web application instead (found in \n" +
    "<dorvavia_root>/pear/work/ears/front/ROOT.war).  If this server should \n" +
    "in fact host the preview web application (which is only for use by \n" +
    "editors alongside the dorvavia web application and SHOULD NOT be \n" +
    "accessible to the public for performance and security reasons), then \n" +
    "either the dorvavia web application needs to be deployed, or if the \n" +
    "preview web application should in fact run on a different web server \n" +
    "than the GUI (which is not the recommended setup), the system property \n" +
    "'" + FORCE_PREVIEW_SYSTEM_PROPERTY + "' should be set to true in the web \n" +
    "application container.";
    
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Once true, this never goes back to false. A negative answer is checked again against the
     * MBean server on every request.
     */
    private boolean _previewPermitted = false;
    private MBeanServer _mBeanServer;

    public void init(FilterConfig config) throws ServletException {
        String property = System.getProperty(FORCE_PREVIEW_SYSTEM_PROPERTY);

        // Only a case-insensitive "true" forces preview on. Any other value falls back to the GUI
        // check.
        if (property != null && Boolean.valueOf(property)) {
            _previewPermitted  = true;
        }

        // If no MBean server is found, the system property is the only way to permit preview.
        _mBeanServer = ApplicationServletUtil.findMBeanServer();
    }

    public void destroy() {
    }

    public boolean allowPreviewWebapp(ServletResponse response) throws IOException, ServletException {
        // The cached flag is checked first, so the MBean query stops once the GUI has been seen.
        if (_previewPermitted || hasGuiApplication()) return true;

        // Assumes an HTTP response; any other response type throws a ClassCastException.
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // Each refused request gets a 403 with an HTML body and logs the long message at SEVERE.
        httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
        httpResponse.getWriter().write("<html><body><h1>" + NO_GUI_ERROR_MESSAGE + "</h1></body></html>");
        
        LOG.log(Level.SEVERE, NO_GUI_LOG_MESSAGE);

        return false;
    }

    /**
     * Synchronized because it writes the shared flag from request threads.
     */
    private synchronized boolean hasGuiApplication() {
        if (_mBeanServer != null) {
            try {
                // The trailing "*" lets the query match MBeans that have extra key properties
                // besides the three listed.
                ObjectName objectName = new ObjectName("com.dorvavia:application=dorvavia,detailLevel=SUMMARY,name=ProductVersion,*");

                Set mBeanNames = _mBeanServer.queryNames(objectName, null);

                if (mBeanNames != null && mBeanNames.size() > 0) {
                    _previewPermitted = true;
                }
            } catch (MalformedObjectNameException e) {
                throw new RuntimeException(e);
            }   
        }

        return _previewPermitted;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // When refused, the chain is not invoked, so the error page is the whole response.
        if (allowPreviewWebapp(response)) {
            chain.doFilter(request, response);
        }
    }
}
