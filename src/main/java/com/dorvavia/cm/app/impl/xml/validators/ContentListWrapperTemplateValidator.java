/*
 * Validates a content list wrapper input template: it must have a name, its wrapper class is
 * checked when present, and its parameters are validated last.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.templatemodel.impl.ContentListWrapperInputTemplateModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class ContentListWrapperTemplateValidator 
{

    protected Validators validators;
    
    public ContentListWrapperTemplateValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateContentListWrapperTemplate(ContentListWrapperInputTemplateModel clwitm)
        throws Exception
    {                
        if (clwitm.getName() == null || clwitm.getName().length() == 0)
        {
            throw new SyntaxErrorException("Missing content list wrapper name");
        }

        // The wrapper class model is optional; when it is null, the class check is skipped
        // entirely.
        if (clwitm.getContentListWrapperClass() != null)
        {
            validators.getContentListWrapperClassValidator().validateContentListWrapperClass(
                clwitm.getContentListWrapperClass());
        }

        validators.getParametersValidator().validateParameters(clwitm);
    }

}
