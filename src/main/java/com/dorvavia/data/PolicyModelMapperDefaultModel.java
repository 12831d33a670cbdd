/*
 * Turns a mapped model into the model to expose. When the bean behind the source model is a
 * CustomModelProvider, it asks that provider for a custom model and normalizes the result into a
 * Model; otherwise the source is returned unchanged.
 */
package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.PojoAsModel;

public class PolicyModelMapperDefaultModel implements ModelMapper
{
    public Model map(Model source, CustomModelContext context) throws CustomModelException
    {
        Object bean = ModelPathUtil.getBean(source);
        
        if (bean instanceof CustomModelProvider) {
            
            // The provider gets both the context and its model domain, and its result may be a
            // Model, a Policy or any other object, each handled by a branch below.
            Object customModel = ((CustomModelProvider)bean).getCustomModel(context, 
                    context.getModelDomain()); 
            
            if (customModel instanceof Model) {
                return (Model) customModel;
            } else if (customModel instanceof Policy) {
                try {
                    // A Policy is resolved to its model through the domain by content id; a
                    // CMException is rethrown unchecked because map declares only
                    // CustomModelException.
                    return context.getModelDomain().getModel(((Policy) customModel).getContentId());
                } catch (CMException e) {
                    throw new CMRuntimeException(e);
                }
            } else {
                // Any other value, null included, is wrapped as a POJO-backed model in the same
                // domain.
                return new PojoAsModel(context.getModelDomain(), customModel);
            }
        } else {
            /* The mapped model is not associated with a custom model, just 
             * return it. */
            return source;
        }
    }
}
