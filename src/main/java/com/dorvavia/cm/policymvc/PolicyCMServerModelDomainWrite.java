/*
 * Adds write access on top of PolicyCMServerModelDomain: a model is committed back to CM through
 * the policy held in its "_data" attribute. getCommittableModel hands out a model on a version the
 * current caller may change, creating a new content version when needed. The manager's caller is
 * the underlying server's current caller.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.impl.IncompatiblePolicyException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomainWithCaller;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.user.server.Caller;

public class PolicyCMServerModelDomainWrite extends PolicyCMServerModelDomain
        implements ModelManager
{
    public PolicyCMServerModelDomainWrite(PolicyCMServer cmServer, String name)
    {
        super(cmServer, name);
    }

    @Override
    public Object commitModel(Model model) throws Exception
    {
        // Only models of this domain are committed. Their "_data" attribute must hold the backing
        // Policy, which is committed, and its content id is returned.
        if (!this.equals(model.getModelDomain())) {
            throw new UnsupportedOperationException("Not yet implemented.");
        } else {
            Policy policy = (Policy) model.getAttribute("_data");
            cmServer.commitContent(policy);
            return policy.getContentId();
        }
    }

    @Override
    public Object commitModelInNewStore(Model model, Object storageContext)
            throws Exception
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Object commitModelInNewStore(Model model, Object storageContext,
            Object dataStoreContext) throws Exception
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public ModelWrite createModel(ModelType modelType)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Object getCaller()
    {
        return cmServer.getCurrentCaller();
    }

    @Override
    public ModelWrite getCommittableModel(Object id) throws Exception
    {
        // The id must be a ContentId; an unversioned one is first narrowed to its latest committed
        // version.
        ContentId cid = (ContentId) id;
        VersionedContentId vcid;
        if (cid instanceof VersionedContentId) {
            vcid = (VersionedContentId) id;
        } else {
            vcid = cid.getLatestCommittedVersionId();
        }
        ContentRead content = cmServer.getContent(vcid);
        // The id is replaced by the one the server reports for the fetched content.
        vcid = content.getContentId();

        // The current version is reused only if the current caller holds its lock and it is either
        // uncommitted or belongs to unversioned content. For example, a committed version of
        // versioned content always gets a new version.
        boolean createNewVersion = true;
        if (LockInfo
                .isLockedBy(content.getLockInfo(), vcid.getVersion(),
                        cmServer.getCurrentCaller())) {
            VersionInfo versionInfo = content.getVersionInfo();
            if (!versionInfo.isCommitted()) {
                // The working version is not committed, i.e. still the virgin
                // version or it was changed but not commited.
                createNewVersion = false;
            } else {
                ContentInfo contentInfo = cmServer.getContentInfo(vcid
                        .getContentId());
                if (!contentInfo.isVersionedContent()) {
                    // If the content is unversioned, and the working version is
                    // committed,
                    // it can changed without creating a new version.
                    createNewVersion = false;
                }
            }
        }
        Policy policy = createNewVersion ? cmServer.createContentVersion(vcid)
                : cmServer.getPolicy(vcid);
        // The model is built through getModel for the policy's content id. A model without "_data"
        // could not be committed by commitModel, so it is rejected here.
        ModelWrite model = (ModelWrite) getModel(policy.getContentId());
        if (null == model.getAttribute("_data")) {
            throw new IncompatiblePolicyException("The policy "
                    + policy.getClass().getName()
                    + " can't be saved from a model.");
        }
        return model;
    }

    @Override
    public Object getStorageContext()
    {
        return null;
    }

    @Override
    public void setCaller(Object caller)
    {
        // The caller must be a Caller; anything else fails the cast with ClassCastException.
        cmServer.setCurrentCaller((Caller) caller);
    }

    @Override
    public void setStorageContext(Object storageContext)
    {
        throw new UnsupportedOperationException(
                "Not relevant for store in Policy.");
    }
    
    @Override
    public void setUnderlyingDomain(ModelDomainWithCaller underlyingDomain) {
        // The base class's once-only rule applies here as well.
        super.setUnderlyingDomain(underlyingDomain);
    }
    
}
