/*
 * Loads the model for a content id from the context's model domain. It then picks a ModelMapper by
 * the model type's name and the context variant, and returns whatever that mapper produces.
 */
package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;

public class StandardPolicyController extends AbstractStandardPolicyController
{
    public Model getCustomModel(CustomModelContext context, ContentId contentId)
        throws CustomModelException, CMException
    {
        Model articleModel = context.getModelDomain().getModel(contentId);
        
        ModelMapper mapper = context.getModelMapper(articleModel.getModelType()
                .getName(), context.getVariant());
        
        return mapper.map(articleModel, context);
    }   
}
