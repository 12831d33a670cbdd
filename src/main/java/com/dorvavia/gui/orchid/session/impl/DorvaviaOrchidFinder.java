/*
 * Keeps one finder per servlet name in the servlet context and reads the preview dispatcher URL
 * from application config. A servlet gets its finder through the synchronized
 * getFinder(ServletConfig), which creates and stores it on the first call. The caller must set the
 * config handlers before readConfig, because readConfig reads through getApplicationConfigHandler.
 * Later code reaches the same instance from an OrchidContext.
 */
package com.dorvavia.gui.orchid.session.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.OrchidFinder;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;

import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class DorvaviaOrchidFinder extends OrchidFinderBase implements OrchidFinder {
    protected static final String CLASS = DorvaviaOrchidFinder.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    private String previewDispatcherURL;

    /**
     * Private, so instances come only from getFinder, which registers them in the servlet context.
     */
    private DorvaviaOrchidFinder(ServletConfig servletConfig) {
        setServletConfig(servletConfig);
    }

    public void readConfig() {
        readBaseConfig();

        previewDispatcherURL =
            getApplicationConfigHandler().getString("previewDispatcherURL");

        // A missing setting falls back to "/preview".
        if (null == previewDispatcherURL) {
            previewDispatcherURL = "/preview";
        }
    }

    public String getPreviewDispatcherURL() {
        return previewDispatcherURL;
    }

    public static DorvaviaOrchidFinder getFinder(OrchidContext oc) {
        // Assumes oc is an OrchidContextImpl whose finder is a DorvaviaOrchidFinder; otherwise the
        // casts throw ClassCastException.
        return (DorvaviaOrchidFinder) ((OrchidContextImpl) oc).getOrchidFinder();
    }

    /**
     * The class-level lock makes the lookup and store one step, so concurrent callers get a single
     * finder; a servlet named "gui" uses the attribute "dorvaviaOrchidFinder_gui".
     */
    public static synchronized DorvaviaOrchidFinder getFinder(
            ServletConfig servletConfig) {
        ServletContext sc = servletConfig.getServletContext();

        DorvaviaOrchidFinder finder = (DorvaviaOrchidFinder) sc
                .getAttribute("dorvaviaOrchidFinder_" + servletConfig.getServletName());

        if (finder == null) {
            finder = new DorvaviaOrchidFinder(servletConfig);
            sc.setAttribute("dorvaviaOrchidFinder_" + servletConfig.getServletName(), 
                    finder);
        }

        return finder;
    }
}
