package com.dorvavia.user.server.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;

import javax.ejb.FinderException;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * User-filter that checks on a specific permission to a specific Acl.
 * This is an alternative to the guard tag.
 *
 * Init parameters:
 * AclId - The Acl id to check permission on.
 * Permission - The permission identifier to check.
 *
 * ErrorResponse or RedirectURL is also allowed, see {@link GenericAccessFilter}
 *
 * LoggedInRequired - Set to "false" to disable the
 *    default check to see if the user is logged in. Use this parameter if
 *    access to the secure resource should be determined by the permission alone,
 *    without any references to the user being logged in.
 *
 */
@PublicApi
public class AclPermissionFilter extends LoggedInFilter {
    private Acl acl;
    private String permission;
    private boolean loggedInRequired;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);

        String aclIdStr = filterConfig.getInitParameter("AclId");

        if (aclIdStr != null) {
            try {
                AclId aclId = new AclId(Integer.parseInt(aclIdStr));
                acl = getUserServer().findAcl(aclId);
            } catch (NumberFormatException e) {
                throw new ServletException("AclId is not an integer: " + aclIdStr);
            } catch (IllegalArgumentException e) {
                throw new ServletException("Invalid AclId: " + aclIdStr);
            } catch (FinderException e) {
                throw new ServletException("No such Acl: " + aclIdStr);
            } catch (RemoteException e) {
                throw new ServletException(e);
            }

            permission = filterConfig.getInitParameter("Permission");

            if (permission == null) {
                throw new ServletException("No Permission parameter specified");
            }

            String loggedInRequiredStr =
                filterConfig.getInitParameter("LoggedInRequired");

            // "true" by default
            loggedInRequired = !"false".equalsIgnoreCase(loggedInRequiredStr);

        } else {
            throw new ServletException("No AclId parameter specified");
        }
    }

    /**
     * Checks the permission using the Acl object. Also makes a logged in check.
     */
    @Override
    public boolean checkAccess(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse)
    throws ServletException {
        if (loggedInRequired) {
            if (!super.checkAccess(httpRequest, httpResponse)) {
                return false;
            }
        }

        UserId userId = getCaller(httpRequest, httpResponse).getUserId();

        try {
            return acl.checkPermission(userId, permission);
        } catch (RemoteException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
        acl = null;
        permission = null;

        super.destroy();
    }
}
