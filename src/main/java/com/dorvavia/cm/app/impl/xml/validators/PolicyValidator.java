/*
 * Requires a policy model to name a policy class, then asks the shared ClassValidator to check
 * that name against Policy and PolicyProxyFactory with the flag set to true.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyProxyFactory;
import com.dorvavia.cm.templatemodel.impl.PolicyModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class PolicyValidator {
    protected Validators validators;
    
    public PolicyValidator(Validators validators)
    {
        this.validators = validators;
    }
    
    public void validatePolicy(PolicyModel pe) throws Exception {
        // An empty class name also fails here, with the same message as null.
        if (pe.getPolicyClass() == null || pe.getPolicyClass().length() == 0)
            throw new SyntaxErrorException("Policy class name may not be null");

        validators.getClassValidator().checkClass(pe.getPolicyClass(), new Class[] { Policy.class, PolicyProxyFactory.class }, true);
    }
}
