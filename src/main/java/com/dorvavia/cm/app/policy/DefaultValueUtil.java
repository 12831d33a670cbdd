package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelPathUtil;

public class DefaultValueUtil {
    /**
     * Get the value at the given path in the model of the policy's top policy,
     * or null if there is none.
     * @throws CMException
     */
    public static Object getValueFromModel(Policy policy, String modelPath)
        throws CMException
    {
        // Only a CmClientProvider gives access to the policy model domain. Any other server fails
        // with IllegalStateException.
        if (!(policy.getCMServer() instanceof CmClientProvider)) {
            throw new IllegalStateException(policy.getClass().getName()
                    + "'s PolicyCMClient is not a cm client provider, unable to look for default value in policy model");
        }

        PolicyModelDomain pmd = ((CmClientProvider)policy.getCMServer()).getCmClient().getPolicyModelDomain();
        // The model belongs to the top policy, so modelPath is read from the outermost policy, not
        // from this one.
        Model rootModel = pmd.getModel(PolicyUtil.getTopPolicy(policy));
        
        // Segments are separated by "." and the value is returned without any type check.
        Object object = ModelPathUtil.get(rootModel, modelPath, ".");
        return object;
    }
}
