/*
 * Joins the page scope view with the structure scope statistics setter.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.siteengine.model.context.PageScope;

public interface PageScopeWrite extends PageScope, StructureScopeWrite
{
}
