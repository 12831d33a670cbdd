package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Contains information about a major version of the content.
 */
@PublicApi
public interface MajorInfo {
    /**
     * The ID of the major branch this object represents.
     */
    public int getId();

    /**
     * Returns the name of the major branch this object represents.
     */
    public String getName();
}
