package com.dorvavia.gui.orchid.session.impl;

import javax.servlet.ServletContext;

/**
 * Provider of the shared instance of {@link GuiStatisticsBean}
 */
public class GuiStatisticsBeanProvider {

    private static final String contextAttributeName = "userSessionCounter";

    /**
     * A static lock shared by all providers. Without it, two threads could both find the attribute
     * missing and each store a new bean, losing sessions already counted in the first one.
     */
    private static final Object MUTEX = new Object();

    /**
     * Returns shared instance of {@link GuiStatisticsBean}.
     *
     * @param servletContext
     *
     * @return instance of GuiStatisticsBean
     */
    public GuiStatisticsBean getGuiStatisticsBean(ServletContext servletContext) {
        synchronized (MUTEX) {
            GuiStatisticsBean guiStatisticsBean = (GuiStatisticsBean) servletContext.getAttribute(contextAttributeName);
            if (guiStatisticsBean == null) {
                guiStatisticsBean = new GuiStatisticsBean();
                servletContext.setAttribute(contextAttributeName, guiStatisticsBean);
            }
            return guiStatisticsBean;
        }
    }

}
