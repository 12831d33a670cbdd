/*
 * Declares lookups that resolve a Model from a content id, a policy or a string id, or from a
 * policy with a caller-chosen ModelType, and a ModelType lookup by external id that, unlike the
 * rest, declares no CMException.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface PolicyModelDomain extends ModelDomain
{
    public Model getModel(ContentId externalId) throws CMException;
    
    public Model getModel(Policy policy) throws CMException;
    
    public Model getModel(String externalId) throws CMException;
    
    public Model getModel(Policy policy, ModelType type) throws CMException;
    
    public ModelType getModelTypeByExternalId(ExternalContentId externalId);
}
