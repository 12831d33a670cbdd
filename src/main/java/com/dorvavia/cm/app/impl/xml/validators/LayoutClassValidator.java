/*
 * Rejects a layout class model with a null or empty class name, then checks that the class is a
 * Layout with exactly one public constructor.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class LayoutClassValidator
{

    protected Validators validators;
    
    public LayoutClassValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateLayoutClass(LayoutClassModel lce)                       
    throws Exception
    {           
        if (lce.getLayoutClass() == null || lce.getLayoutClass().length() == 0) 
        {            
            throw new SyntaxErrorException("Layout class name may not be null");
            }
            
        // With false, a class missing from the classpath is only logged.
        validators.getClassValidator().checkClass(
            lce.getLayoutClass(), 
            Layout.class, 
            false);                    
    }

}
