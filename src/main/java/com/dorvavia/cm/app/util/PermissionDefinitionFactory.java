package com.dorvavia.cm.app.util;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * An utility for generating permission UI definitions
 */
@PublicApi
public interface PermissionDefinitionFactory
{

    /**
     * Returns permission groups with permission definitions that are configurable to a
     * specific content.
     */
    List<PermissionGroup> getPermissionGroups(PolicyCMServer policyCMServer, Content content)
        throws CMException;
}
