package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Any Content instance that the workflow methods of another Content
 * can be performed on.
 */
@PublicApi
public interface WorkflowAwareContent extends Content, WorkflowAware
{
    // shortcut interface
}
