package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A content path creator implementation that uses a stop id and relies
 * upon the subclass to provide the behaviour for finding
 * parents. Paths are created until the stop id is encountered.
 */
@PublicApi
public abstract class AbstractContentPathCreator implements ContentPathCreator
{
    private static final Logger logger =
        Logger.getLogger(SecurityParentContentPathCreator.class.getName());

    /**
     * External id of the stop content, used until init reads a stopId setting.
     */
    private String _stopXId = "p.SecurityRootDepartment";

    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.ContentPathCreator#init(com.dorvavia.pear.config.ConfigRead)
     */
    public void init(ConfigRead config)
        throws CMException
    {
        // A missing stopId setting keeps the same default.
        _stopXId = StringUtil.notNull(config.getString("stopId", false),
                                      "p.SecurityRootDepartment");
        logger.config("Stop id: " + _stopXId);
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.ContentPathCreator#createPath(com.dorvavia.cm.ContentId, com.dorvavia.cm.policy.PolicyCMServer)
     */
    public ContentId[] createPath(ContentId id, PolicyCMServer cmServer)
        throws CMException
    {
        logger.fine("Creating content path for id " + id);

        List ids = new LinkedList();
        ContentPolicy cp;

        // Resolved on every call, not cached, so it always reflects the current external id
        // mapping.
        ContentId stopId = getStopId(cmServer);

        // Walks upwards from id and ends on null, on a policy that is not a ContentPolicy, or on
        // the stop content, which is never included. cp is always assigned in the body before the
        // update step passes it to getParentPolicy.
        for(Policy policy = cmServer.getPolicy(id);
            policy != null && policy instanceof ContentPolicy &&
            ! policy.getContentId().getContentId().equals(stopId);
            policy = getParentPolicy(cp, cmServer))
        {
            cp = (ContentPolicy)policy;
            // Prepending gives root-first order. For id C with parents B, then A, then the stop
            // content, the result is [A, B, C]; a LinkedList keeps insertion at index 0 cheap.
            ids.add(0, cp.getContentId().getContentId());
            logger.fine("adding id: " + cp.getContentId().getContentId() );
        }
        // Empty when id itself is the stop content or is not a ContentPolicy.
        return (ContentId[]) ids.toArray(new ContentId[0]);
    }

    /**
     * Get the stopId, which is how far up the tree should the content path
     * be constructed
     */
    protected ContentId getStopId (PolicyCMServer cmServer) throws CMException
    {
        return cmServer.findContentIdByExternalId
            (new ExternalContentId (_stopXId));
    }

    /**
     * Get the parent as a ContentPolicy to the provided
     * ContentPolicy. If none is found, return null.
     * @param cp the ContentPolicy to get the parent for
     * @param cmServer the server to use for finding the parent,
     * e.g. one should use a session which has the right to read
     * the content policies from the current to the root.
     */
    protected abstract Policy getParentPolicy(ContentPolicy cp,
                                              PolicyCMServer cmServer)
        throws CMException;
}
