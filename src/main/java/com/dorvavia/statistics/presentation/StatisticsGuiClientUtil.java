/*
 * Stores and retrieves the StatisticsGuiClient in a servlet context under the interface's
 * attribute name, so web code can find a client registered elsewhere.
 */
package com.dorvavia.statistics.presentation;

import javax.servlet.ServletContext;

public class StatisticsGuiClientUtil {
    
    public static void setClient(ServletContext servletContext, StatisticsGuiClient client) {
        servletContext.setAttribute(StatisticsGuiClient.SERVLET_CONTEXT_ATTRIBUTE, client);
    }

    public static StatisticsGuiClient getClient(ServletContext servletContext) {
        // Returns null when no client has been stored, and throws ClassCastException if the
        // attribute holds another type.
        return (StatisticsGuiClient) servletContext.getAttribute(StatisticsGuiClient.SERVLET_CONTEXT_ATTRIBUTE);
    }

}
