/*
 * Rejects an output template model whose name is missing, then passes any named input template,
 * wrapped as an ExternalContentId, to the owning TemplateXMLValidator reached through Validators.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.OutputTemplateModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class OutputTemplateValidator {
    protected Validators validators;
    
    public OutputTemplateValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateOutputTemplate(OutputTemplateModel otm) throws Exception 
    {
        // Both null and empty names fail, but a blank name such as " " has length 1 and passes.
        if (otm.getName() == null || otm.getName().length() == 0)
            throw new SyntaxErrorException("Missing output template name");
        
        String inputTemplateName = otm.getInputTemplate();
        // An absent input template is allowed and skips the check entirely.
        if (inputTemplateName != null) {
            ExternalContentId itId = new ExternalContentId(inputTemplateName);
            validators.getValidator().checkInputTemplateIsField(itId);
        }
    }
}
