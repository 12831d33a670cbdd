/*
 * Reads named init parameters from a filter config, a servlet config or a bare servlet context,
 * depending on the constructor used. A value set on the filter or servlet wins, and a missing one
 * falls back to the context-wide parameter of the same name.
 */
package com.dorvavia.servlet;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class InitParameterReader {
    private final FilterConfig _filterConfig;
    private final ServletConfig _servletConfig;
    private final ServletContext _servletContext;

    public InitParameterReader(FilterConfig filterConfig) {
        _filterConfig = filterConfig;
        _servletConfig = null;
        // The context comes from the config, so a name missing on the filter can still be found at
        // context level.
        _servletContext = _filterConfig.getServletContext();
    }

    public InitParameterReader(ServletConfig servletConfig) {
        _filterConfig = null;
        _servletConfig = servletConfig;
        _servletContext = _servletConfig.getServletContext();
    }

    public InitParameterReader(ServletContext servletContext) {
        _filterConfig = null;
        _servletConfig = null;
        _servletContext = servletContext;
    }

    public String getInitParameter(String name) {
        String val; 
        
        if (null != _filterConfig) {
            val = _filterConfig.getInitParameter(name);
        } else if (null != _servletConfig) {
            val = _servletConfig.getInitParameter(name);
        } else {
            // A reader built from a context alone has no local parameters, so every lookup goes
            // straight to the context.
            val = null;
        }

        return (null == val) ? _servletContext.getInitParameter(name) : val;
    }

    public String getInitParameter(String name, String defaultValue) {
        String val = getInitParameter(name);
        // An empty string is returned as is; only null gives the default.
        return (null == val) ? defaultValue : val;
    }
}
