package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.siteengine.dispatcher.PathUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * A content path creator that will search for a top level object, of a certain policy class.
 * Used when code exists above that knows how much of the context path to use, that is, where to 
 * stop. 
 */
@PublicApi
public class PolicyLimitedContentPathCreator implements ContentPathCreator {

    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Null until init resolves a class name, and it stays null when the name cannot be loaded.
     */
    private Class<?> _stopPolicy;

    @Override
    public ContentId[] createPath(ContentId contentId, PolicyCMServer cmServer) throws CMException {
        // The search up to the stop class is done by PathUtil. This creator only holds the class
        // resolved in init.
        return PathUtil.createPathToClass(contentId, _stopPolicy, cmServer);
    }

    /**
     * @param stopPolicyClassName The class name of the policy to stop at, e.g. full name i.e.
     * com.dorvavia.someclass.SomeName in string form.
     * @throws CMException
     */
    public void init(String stopPolicyClassName) throws CMException {
        try {
            // An unknown class name is only logged, not thrown. The previous value, or null on the
            // first call, is kept.
            _stopPolicy = Class.forName(stopPolicyClassName);
        } catch (ClassNotFoundException e) {
            LOG.severe("Invalid stopPolicyClassName. Path creation will not work: " + e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.ContentPathCreator#init(com.dorvavia.pear.config.ConfigRead)
     */
    @Override
    public void init(ConfigRead config) throws CMException {
        // Reads the class name from the "stopPolicyClassName" key.
        init(config.getString("stopPolicyClassName"));
   }
}
