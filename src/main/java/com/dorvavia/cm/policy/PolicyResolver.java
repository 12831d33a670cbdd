package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;

/**
 * This interface provides an access to policies from content identifiers.
 *
 */
public interface PolicyResolver
{
    /**
     * Looks up a policy from a contentId.
     *
     * @param contentId         the content identifier.
     * @throws CMException in case resolving fails.
     */
    Policy get(ContentId contentId) throws CMException;
}
