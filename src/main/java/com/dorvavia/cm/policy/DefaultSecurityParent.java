package com.dorvavia.cm.policy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A marker interface that marks a Policy as being able to be the default security
 * parent of other policies.
 */
@PublicApi
public interface DefaultSecurityParent {
}
