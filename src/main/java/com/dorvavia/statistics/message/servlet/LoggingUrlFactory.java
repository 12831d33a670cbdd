package com.dorvavia.statistics.message.servlet;

import com.dorvavia.statistics.message.impl.ClientProperties;
import com.dorvavia.util.ConfigurationException;
import com.dorvavia.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Factory class to construct an url to the Polpoply logging servlet.
 */
public class LoggingUrlFactory
{
    protected static final String CLASS = LoggingUrlFactory.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Creates a url to the polopoply logging servlet.
     * 
     * @param context
     *            the servlet context
     * 
     * @param request
     *            the servlet request
     * 
     * @param parameters
     *            the parameters to pass to the Dorvavia logging servlet
     * 
     * @return the log url
     */
    public static URL createLoggingUrl(ServletContext context,
            HttpServletRequest request, Map parameters)
    {
        // Stays null when the configuration cannot be read or has no servlet URL.
        URL loggingUrl = null;
        ClientProperties config = null;
        
        try {
            config = ClientProperties.getConfig(context);
        } catch (ConfigurationException ex) {
            logger.logp(Level.WARNING, CLASS, "createLoggingUrl", 
                "Configuration error", new Object[] { ex });
        }
            
        if (config != null) {
            loggingUrl = config.getServletURL();
            if (loggingUrl != null) {
                // add parameters to URL (if not already set!)
                
                if (parameters != null && config.getServerID() != null && parameters.get("server") == null) {
                    parameters.put("server", config.getServerID());
                }
                if (parameters != null && config.getApplicationID() != null && parameters.get("appl") == null) {
                    parameters.put("appl", config.getApplicationID());
                }
                
                if (parameters != null) {
                    Iterator i = parameters.keySet().iterator();
                    while (i.hasNext()) {
                        String name = (String) i.next();
                        try {
                            // Values must be Strings; any other type throws ClassCastException,
                            // which is not caught here. Parameter order follows the map's
                            // iteration order.
                            String value = (String) parameters.get(name);
                            if (value != null && name != null) {
                                loggingUrl = URLUtil.appendQueryParameter(loggingUrl, name, value);
                            }
                        } catch (MalformedURLException ex) {
                            // should not happen
                        }
                    }
                }
            }
        }
        
        return loggingUrl;
    }
}
