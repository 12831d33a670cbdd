/*
 * Validates a layout input template: a non-empty name, each of its layout class models, and its
 * parameters, in that order. No child fields or layouts are checked here.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.templatemodel.impl.LayoutInputTemplateModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.Iterator;

public class LayoutTemplateValidator
{
    protected Validators validators;
    
    public LayoutTemplateValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateLayoutTemplate(LayoutInputTemplateModel litm)
        throws Exception
    {                
        if (litm.getName() == null || litm.getName().length() == 0)
        {
            throw new SyntaxErrorException("Missing layout input template name");
        }

        // Every entry in the layout class map is checked; the first bad class stops the loop and
        // skips the parameter check.
        for (Iterator layoutClasses = litm.getLayoutClasses().values().iterator(); 
             layoutClasses.hasNext(); )
        {
            LayoutClassModel lcm = (LayoutClassModel)layoutClasses.next();
            validators.getLayoutClassValidator().validateLayoutClass(lcm);                       
        }

        validators.getParametersValidator().validateParameters(litm);
    }

}
