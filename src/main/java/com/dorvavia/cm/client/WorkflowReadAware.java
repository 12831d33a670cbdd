/*
 * Gives read access to a content's workflow information, and declares no checked exception.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface WorkflowReadAware
{
    WorkflowInfo getWorkflowInfo();
}
