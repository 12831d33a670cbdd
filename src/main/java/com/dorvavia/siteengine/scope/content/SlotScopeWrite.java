/*
 * Writable form of the slot scope, adding no methods to SlotScope.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.siteengine.model.context.SlotScope;

public interface SlotScopeWrite extends SlotScope
{
}
