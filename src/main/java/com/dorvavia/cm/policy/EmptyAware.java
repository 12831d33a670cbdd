package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implemented by policies that can report whether they are "empty" or not. For example, an image or
 * a file policy could report whether it has an image or a file uploaded, and a
 * link list policy could report whether the link list is empty.
 */
@PublicApi
public interface EmptyAware
{
    /**
     * Checks if this policy is empty. The exact meaning of this depends on the policy. For an image
     * policy this could signify that no image file has been uploaded.
     */
    public boolean isEmpty()
            throws CMException;
}
