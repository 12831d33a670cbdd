package com.dorvavia.data;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.PojoAsModel;

/**
 * Produces a model from a content.
 * <p>
 * This version first looks if the Content object implement the
 * {@link com.dorvavia.data.CustomModelProvider}-interface, and lets it decide whether the
 * derived Model is the provided Model, the model of a provided Policy or a wrapped plain object.
 * Otherwise the model domain's model for the policy is used.
 */
public class CustomModelControllerFallback extends AbstractCustomModelController {
    /**
     * A CustomModelProvider policy decides its own model. A Model result is used directly, a
     * Policy result goes through the domain, and anything else is wrapped as PojoAsModel. Other
     * policies get the domain's model. Create and update still refuse with 403.
     */
    @Override
    public Model getCustomModel(CustomModelContext context, ContentId id) throws CustomModelException,
            CMException {
        try {
            Policy policy = context.getPolicyCMServer().getPolicy(id);

            if (policy instanceof CustomModelProvider) {
                Object o = ((CustomModelProvider) policy).getCustomModel(context,
                        context.getModelDomain());

                if (o instanceof Model) {
                    return (Model) o;
                }
                else if (o instanceof Policy) {
                    return context.getModelDomain().getModel((Policy) o);
                }
                else {
                    return new PojoAsModel(context.getModelDomain(), o);
                }
            }
            else {
                return context.getModelDomain().getModel(policy);
            }
        }
        catch (ApplicationNotRunningException e) {
            throw new CMRuntimeException(e);
        }
    }
}
