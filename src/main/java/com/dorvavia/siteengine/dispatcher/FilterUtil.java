/*
 * Looks up the policy CM server for a servlet filter from the CM client registered for the
 * filter's servlet context. Any lookup failure is turned into a servlet exception.
 */
package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

public class FilterUtil
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Get the CM server for the client application used to access Dorvavia CM
     * data.
     */
    public static PolicyCMServer getCmServer(FilterConfig config) throws ServletException,
        UnavailableException
    {
        PolicyCMServer cmServer = null;
        try {
            cmServer = InternalApplicationUtil.getCmClient(config.getServletContext()).getPolicyCMServer();
        } catch (Exception ex) {
            String msg = "Error during init of filter " + config.getFilterName();
            LOG.log(Level.SEVERE, msg, ex);
            throw new ServletException(msg, ex);
        } finally {
            // A failed lookup leaves cmServer null, so this UnavailableException is thrown and
            // replaces the ServletException from the catch block. Only the log entry keeps the
            // original cause.
            if (cmServer == null) {
                throw new UnavailableException("Failed to get the PolicyCMServer");
            }
        }
        return cmServer;
    }

}
