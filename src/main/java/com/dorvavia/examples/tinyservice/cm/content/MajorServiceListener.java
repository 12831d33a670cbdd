package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.service.cm.api.content.MajorInfo;

/**
 * Listener for major creation.
 */
public interface MajorServiceListener
{
    /**
     * Called whenever a new major has been created
     */
    public void majorAdded(MajorInfo info);
}
