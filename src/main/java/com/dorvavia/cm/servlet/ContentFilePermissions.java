package com.dorvavia.cm.servlet;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.http.HttpServletRequest;

/**
 * Check if user with given "login" can access the given path.
 */
@PublicApi
public interface ContentFilePermissions
{
    /**
     * Both ACCEPT values allow viewing and differ only in access level. Only DENIED disallows it.
     */
    public enum Permission
    {
         // viewing allowed to anyone
        ACCEPT_FOR_ALL(true, "public"),
        /**
         * Allowed, but with access level "private" rather than "public".
         */
        ACCEPT_FOR_USER(true, "private"),
        /**
         * Has no access level, so getAccessLevel returns null for it.
         */
        DENIED(false, null);

        private final boolean _allowed;
        private final String _accessLevel;

        Permission(boolean allowed, String accessLevel)
        {
            _allowed = allowed;
            _accessLevel = accessLevel;
        }

        public boolean isAllowed()
        {
            return _allowed;
        }

        public String getAccessLevel()
        {
            return _accessLevel;
        }
    }

    /**
     * Check if user is allowed to view the contentFile with the given path. 
     *
     * @param req servlet request instance.
     * @param path alias-decoded path of contentfile.
     * @return Permission
     */
    public Permission checkPermission(HttpServletRequest req, String path)
      throws CMException;

}
