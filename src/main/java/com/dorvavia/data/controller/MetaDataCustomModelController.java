/*
 * Custom model controller whose getCustomModel ignores the requested content id and the
 * repository. It returns a compound model of the type named "nothing" in the context's model
 * domain.
 */
package com.dorvavia.data.controller;

import com.dorvavia.cm.ContentId;
import com.dorvavia.data.AbstractCustomModelController;
import com.dorvavia.data.CustomModelContext;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelTypeCompound;

public class MetaDataCustomModelController extends AbstractCustomModelController
{

    /**
     * Returns an empty model, whatever content is requested.
     */
    public Model getCustomModel(CustomModelContext context, ContentId metaDataId)
        throws CustomModelException
    {
        // A new type and model are built on every call, and nothing is cached.
        return new ModelBase(context.getModelDomain(), new ModelTypeCompound(context.getModelDomain(), "nothing"));
    }

}
