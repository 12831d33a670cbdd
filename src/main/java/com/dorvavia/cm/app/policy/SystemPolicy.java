package com.dorvavia.cm.app.policy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 *  Marker interface for system policies.
 */
@PublicApi
public interface SystemPolicy {
}
