/*
 * Works like the standard controller, except that it returns the inherited getCustomModel result
 * when the context supplies no real mapper for the model's type and variant.
 */
package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;

public class StandardPolicyControllerWithLegacyFallback extends AbstractStandardPolicyController
{
    public Model getCustomModel(CustomModelContext context, ContentId contentId)
        throws CustomModelException, CMException
    {
        Model articleModel = context.getModelDomain().getModel(contentId);
        
        ModelMapper mapper = context.getModelMapper(articleModel.getModelType()
                .getName(), context.getVariant());
        
        // When the context hands back a ModelMapperNotFound instance, mapping is skipped; the
        // superclass receives only the content id, not the model loaded above.
        if (mapper instanceof ModelMapperNotFound) {
            return super.getCustomModel(context, contentId);
        } else {
            return mapper.map(articleModel, context);
        }
    }   
}
