package com.dorvavia.cm.app.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.List;

/**
 * A group of permissions with label and description.
 * 
 * The label and description can be used in UI component
 *
 */
@PublicApi
public class PermissionGroup
{
    private String label;
    private String description;
    private List permissions;

    public PermissionGroup(List permissions, String label, String description)
    {
        // The list is stored as given, not copied, so later changes by the caller show through
        // getPermissions.
        this.permissions = permissions;
        this.label = label;
        this.description = description;
    }

    public Iterator getPermissions()
    {
        // A null list passed to the constructor makes this throw NullPointerException.
        return permissions.iterator();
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
