/*
 * Checks an output-templates model: the mode attribute must be present and non-empty, and each
 * listed id that is an ExternalContentId goes to the owning TemplateXMLValidator's
 * checkExternalId, while other ContentId kinds go unchecked.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.OutputTemplatesModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.List;

public class OutputTemplatesValidator {
    protected Validators validators;
    
    public OutputTemplatesValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateOutputTemplates(OutputTemplatesModel otm) throws Exception 
    {
        if (otm.getMode() == null || otm.getMode().length() == 0)
            throw new SyntaxErrorException("Must declare mode attribute for output-templates");        

        // The list is raw, so each element is cast to ContentId, and an element of any other type
        // would throw ClassCastException.
        List ids = otm.getOutputTemplateIdList();
        for (int i=0; i<ids.size(); i++) {
            ContentId id = (ContentId)ids.get(i);
            
            if (id instanceof ExternalContentId)
                validators.getValidator().checkExternalId((ExternalContentId) id);
        }
    }
}
