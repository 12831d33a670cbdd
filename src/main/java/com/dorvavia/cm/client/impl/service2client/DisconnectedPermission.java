/*
 * Decides what a permission check yields when the CM server cannot be reached. ACCEPT and DENY
 * return a fixed permission constant, while THROW_EXCEPTION overrides determinePermission to raise
 * a ServiceUnavailablePermissionException that wraps the original failure. fromConfigString maps a
 * configuration value onto one of these policies.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.exceptions.ServiceUnavailableFinderException;
import com.dorvavia.cm.client.impl.exceptions.ServiceUnavailablePermissionException;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes how to determine the permission to a Content when
 * the CM Server can not be reached.
 */
public enum DisconnectedPermission
{
    // the permission constant below is the permission returned
    ACCEPT("ACCEPT_FOR_ALL"),
    DENY("DENIED"),
    /**
     * Its null constant is never returned, because this constant replaces determinePermission with
     * one that always throws.
     */
    THROW_EXCEPTION(null)
    {
        @Override
        public String determinePermission(ContentId contentId,
                ServiceUnavailableFinderException e) throws CMException
        {
            throw new ServiceUnavailablePermissionException("Could not determine content permission for " + contentId.getContentIdString() + "; client is disconnected.", e);
        }
    };
    
    private String permissionConstant;
    private static final Map<String,DisconnectedPermission> permissionConfigStrings;

    /**
     * Keys are all lower case so they match the lowercased input in fromConfigString.
     */
    static
    {
        permissionConfigStrings = new HashMap<String, DisconnectedPermission>();
        permissionConfigStrings.put("true", ACCEPT);
        permissionConfigStrings.put("false", DENY);
        permissionConfigStrings.put("exception", THROW_EXCEPTION);
    }

    DisconnectedPermission(String permissionConstant)
    {
        this.permissionConstant = permissionConstant;
    }

    /**
     * The content id and exception are ignored here and used only by the throwing override.
     */
    public String determinePermission(ContentId contentId, ServiceUnavailableFinderException e) throws CMException
    {
        return permissionConstant;
    }

    public static DisconnectedPermission fromConfigString(String value)
    {
        // The lookup is case-insensitive, so "TRUE" gives ACCEPT; a null value throws from
        // toLowerCase, and an unknown value such as "yes" falls back to DENY.
        DisconnectedPermission permission = permissionConfigStrings.get(value.toLowerCase());

        if (permission != null)
        {
            return permission;
        }
        else
        {
            return DENY;
        }
    }
}
