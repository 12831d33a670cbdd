package com.dorvavia.cm.policy.tree.impl.traversestrategy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

/**
 * Resolves the single parent of a policy through its content.
 */
public class SingleParentFetcher
{
    private final PolicyCMServer cmServer;

    public SingleParentFetcher(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    /**
     * Retrieves the parentId of the policy that is an insertParentId or a securityParentId, in that order
     * of importance.
     * 
     * @throws CMException
     */
    public ContentId getParentContentId(Policy current) throws CMException
    {
        // A null policy yields null, and so does content that has neither parent reference.
        ContentId id = null;

        if (current != null)
        {
            Content content = current.getContent();

            // The insert parent takes precedence; the security parent is only a fallback.
            id = content.getContentReference("dorvavia.Parent", "insertParentId");

            if (id == null)
            {
                id = content.getSecurityParentId();
            }
        }
        
        return id;
    }

    /**
     * Retrieves the parent Policy of the current Policy.
     * 
     * @param current Policy - the current Policy the parent is fetched for
     * @return the parent Policy of the current Policy, can be null
     * @throws CMException - thrown when the parent policy can not be fetched
     */
    public Policy getParentPolicy(Policy current) throws CMException
    {
        ContentId parentContentId = getParentContentId(current);
  
        Policy parentPolicy = null;
        
        if (parentContentId != null)
        {
            // If the referenced version fails to load, the latest version is tried. If that also
            // fails, the first exception is rethrown, so callers see the original failure.
            try
            {
                parentPolicy = cmServer.getPolicy(parentContentId);
            }
            catch(ContentOperationFailedException notFound)
            {
                // Try to retrieve the latest version instead.
                try
                {
                    parentPolicy =
                        cmServer.getPolicy(parentContentId.getLatestVersionId());
                }
                catch(ContentOperationFailedException notReallyFound)
                {
                    // throw the original exception
                    throw notFound;
                }
            }
        }
        
        return parentPolicy;
    }
}
