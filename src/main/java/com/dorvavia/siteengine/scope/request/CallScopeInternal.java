/*
 * Internal view of a call scope that adds, on top of CallScope, access to its backing model,
 * chaining into a top model, and adjustment of the cache time.
 */
package com.dorvavia.siteengine.scope.request;

import com.dorvavia.model.ModelTransparent;
import com.dorvavia.siteengine.model.request.CallScope;

public interface CallScopeInternal extends CallScope {
	public ModelTransparent getBackingModel();
	public void chainCallScope(ModelTransparent topModel);
	public void adjustCacheTime(long cacheTime);
}
