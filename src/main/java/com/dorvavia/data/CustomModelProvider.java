package com.dorvavia.data;

import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This interface is something that put control completely to the Dorvavia Content to decide on the model that
 * represents it.
 *
 */
@PublicApi
public interface CustomModelProvider {
    /**
     * May return a Model, a Policy or any other object. CustomModelControllerFallback turns a
     * Policy or a plain object into a model.
     */
    public Object getCustomModel(CustomModelContext context, PolicyModelDomain domain)
            throws CustomModelException;
}
