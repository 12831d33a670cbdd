package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Object model of a Dorvavia OutputTemplate.
 */
@PublicApi
public interface OutputTemplate
    extends Content
{
    // marker interface
}
