/*
 * Validates a single named id parameter: it needs a non-empty name and a non-null content id, and
 * an external id must also pass the server-side check.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.IdParameterModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class IdParameterValidator 
{
    protected Validators validators;
    
    public IdParameterValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateIdParameter(IdParameterModel ipm) throws Exception                                 
    {
        if (ipm.getName() == null || ipm.getName().length() == 0)
        {
            throw new SyntaxErrorException("Id parameters must have name attribute");
        }

        // Checked before the instanceof test so that a missing id gets its own message.
        if (ipm.getContentId() == null)
        {                
            throw new SyntaxErrorException("Id parameters must have an id");
        }

        ContentId id = ipm.getContentId();

        // Other kinds of ContentId pass without a lookup.
        if (id instanceof ExternalContentId)
        {
            validators.getValidator().checkExternalId((ExternalContentId)id);
        }
    }
}
