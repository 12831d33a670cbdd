package com.dorvavia.cm.app.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A permission id with the label and description keys a UI component shows for it.
 */
@PublicApi
public class PermissionDefinition
{
    private String permission;
    private String label;
    private String description;

    public PermissionDefinition(String permission, String label, String description)
    {
        this.permission = permission;
        this.label = label;
        this.description = description;
    }

    public String getPermission()
    {
        return permission;
    }

    public String getLabel()
    {
        return label;
    }

    public String getDescription()
    {
        return description;
    }
}
