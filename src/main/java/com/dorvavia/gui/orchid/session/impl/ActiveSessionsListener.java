package com.dorvavia.gui.orchid.session.impl;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Class responsible for tracking the number of active sessions.
 */

public class ActiveSessionsListener implements HttpSessionListener {

    /**
     * Public and non-final, so another provider can be set on the listener before session events
     * arrive.
     */
    public GuiStatisticsBeanProvider guiStatisticsBeanProvider =  new GuiStatisticsBeanProvider();

    /**
     * Track newly created session.<br>
     * <br>
     * The session is stored into {@link GuiStatisticsBean#activeSessions} map.
     *
     */
    @Override
    public void sessionCreated(HttpSessionEvent httpSessionEvent) {
        HttpSession session = httpSessionEvent.getSession();
        ServletContext servletContext = session.getServletContext();
        // The bean is looked up on every event rather than cached, so all listeners in one servlet
        // context count into the same map.
        GuiStatisticsBean guiStatisticsBean = guiStatisticsBeanProvider.getGuiStatisticsBean(servletContext);
        guiStatisticsBean.addActiveSession(session);
    }

    /**
     * Remove the destroyed session from {@link GuiStatisticsBean#activeSessions} map.
     *
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
        HttpSession session = httpSessionEvent.getSession();
        ServletContext servletContext = session.getServletContext();
        GuiStatisticsBean guiStatisticsBean = guiStatisticsBeanProvider.getGuiStatisticsBean(servletContext);
        // Removing an id that was never added does nothing, so a destroy without a matching create
        // leaves the count unchanged.
        guiStatisticsBean.removeActiveSession(session);
    }
}
