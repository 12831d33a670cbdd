package com.dorvavia.cm.app.deepcopy.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DefaultDeepCopyFilter is a good start for building own
 * filters. It acts as a lightweight object that removes input 
 * and output templates from the generated tree.
 * <p>
 * Since a resource is always part of deep copy tree this filter also
 * always returns true. If other behaviour is wanted, check for example
 * <code>LayoutDeepCopyFilter</code>.
 */
@PublicApi
public class DefaultDeepCopyFilter implements DeepCopyFilter {

    /**
     * Shared by all filter instances of this class.
     */
    private static Logger LOG = LogUtil.getLog(DefaultDeepCopyFilter.class);

    /**
     * The standard implementation removes all copies of any V6 input and
     * output tempaltes. If any of the templates can't be read from the
     * server the reference is kept.
     */
    @Override
    public boolean typeIsCopyable(PolicyCMServer cmServer, ContentId referenceId) {

        // An always-kept reference is reported as not copyable on purpose: its target is not
        // copied, and the tree builder then keeps the reference pointing at the original instead
        // of removing it.
        if (isAlwaysKeepReference(cmServer, referenceId)) {
            return false;
        }

        return true;
    }

    /**
     * This method is used internally to check if a reference is to be
     * kept at all cost, no matter if the other methods indicates that
     * this is part of the deep copy process or not. A reference that
     * always has be kept is (V6 templates defined as OutputTemplate
     * or InputTemplate).
     * 
     * @param cmServer The server that the resource would have been copied from
     * @param referenceId The content id in the reference.
     * @return True if this reference always must be kept
     */
    @Override
    public boolean isAlwaysKeepReference(PolicyCMServer cmServer,
            ContentId referenceId) {
        // The two majors are looked up by name on every call, so each check costs server lookups.
        try {
            // We don't want V6 templates at all, but if we can't retrive the template
            // group it is more safe to keep the reference.
            int inputTemplateMajor = cmServer.getMajorByName("InputTemplate");
            int outputTemplateMajor = cmServer.getMajorByName("OutputTemplate");
            if (referenceId.getMajor() == inputTemplateMajor
                    || referenceId.getMajor() == outputTemplateMajor) {
                return true;
            }
        } catch (CMException cme) {
            LOG
                    .log(
                            Level.WARNING,
                            "Could not retrive information about template majors from cm server. Keeping as reference... ("
                                    + referenceId + ").", cme);
            // On lookup failure the reference counts as always kept, so a server error never
            // causes a reference to be removed.
            return true;
        }

        return false;
    }

    /**
     * The default implementation always returns true.
     */
    @Override
    public boolean resourceIsCopyable(PolicyCMServer cmServer, CopyTreeNode rootNode,
            CopyTreeNode currentNode, Map referenceMap) {
        // Every resource reached through the reference walk is copied; subclasses narrow this.
        return true;
    }
}
