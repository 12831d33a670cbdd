/*
 * Lets the statistics model be set after a site or page scope is created.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.model.Model;
import com.dorvavia.siteengine.model.context.StructureScope;

public interface StructureScopeWrite extends StructureScope
{
    public void setStatistics(Model statistics);
}
