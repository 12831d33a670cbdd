package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provides a publishing date and time.
 */
@PublicApi
public interface PublishingDateTime {

    /**
     * Get scheduled publishing date and time.
     */
    public long getPublishingDateTime();

}
