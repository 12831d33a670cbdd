/*
 * Reads one scoring band from its child fields: an inclusive range from fromScore to toScore and
 * the text for that range. Each getter casts and calls its child directly, so the child must exist
 * and have the expected type.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.app.policy.NumberInputPolicy;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ResultDefinitionItemPolicy extends PolicyImplBase {
    
    public int getFromScore() throws CMException {
        return ((NumberInputPolicy)getChildPolicy("fromScore")).getIntValue();
    }
    
    public int getToScore() throws CMException {
        return ((NumberInputPolicy)getChildPolicy("toScore")).getIntValue();
    }
    
    public String getResultText() throws CMException {
        return ((SingleValuePolicy)getChildPolicy("resultText")).getValue();
    }
}
