/*
 * Output template content that adds nothing to ContentImpl except its default policy, an
 * OutputTemplatePolicy. All data access and writability handling comes from the superclass.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.OutputTemplatePolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.service.cm.api.content.ContentTransfer;

import java.util.logging.Logger;

public class OutputTemplateImpl extends ContentImpl implements OutputTemplate {
    
    @SuppressWarnings("unused")
    private static final String CLASS = OutputTemplateImpl.class.getName();
    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(CLASS);
    
    public OutputTemplateImpl(ClientContentContainer cmServer, 
            ContentTransfer contentTransfer,
            boolean isWritable) 
    {
        super(cmServer, contentTransfer, isWritable);
    }

    /**
     * Gives a fresh policy object on each call.
     */
    @Override
    public Policy createDefaultPolicyInstance() {
        return new OutputTemplatePolicy();
    }
}
