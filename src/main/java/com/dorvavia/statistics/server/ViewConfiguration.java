/*
 * Serializable holder for a ServletViews instance, which the remote provider interface returns to
 * clients over RMI.
 */
package com.dorvavia.statistics.server;

import com.dorvavia.statistics.presentation.servlet.ServletViews;

import java.io.Serializable;

public class ViewConfiguration implements Serializable {

    private final ServletViews _servletViews;
    
    public ViewConfiguration(ServletViews servletViews) {
        _servletViews = servletViews;
    }

    public ServletViews getServletViews() {
        return _servletViews;
    }

}
