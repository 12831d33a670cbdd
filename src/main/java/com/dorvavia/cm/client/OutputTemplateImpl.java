/*
 * Wraps a content object as an output template whose policy class is OutputTemplatePolicy.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.policy.OutputTemplatePolicy;

@SuppressWarnings("deprecation")
class OutputTemplateImpl extends ContentWrapper implements OutputTemplate
{
    public OutputTemplateImpl(Content content, CMServer cmServer)
    {
        super(content, OutputTemplatePolicy.class);
    }
}
