/*
 * Lets a policy build its own Model. PolicyCMServerModelDomain checks for this interface before
 * looking at the model type, and calls it with a null global model and a null state.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ModelPolicy
{
    /**
     * Get the Model representing this Policy.
     */
    Model getModel(PolicyCMServerModelDomain modelDomain, ModelType modelType,
            ModelWrite globalModel, PolicyCMServerModelDomain.ModelBuilderState state)
            throws CMException;
}
