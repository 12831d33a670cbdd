/*
 * Rejects a parameter model with a null or empty name or a null value; an empty value string
 * passes, since only null is tested.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.templatemodel.impl.ParameterModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class ParameterValidator {
    protected Validators validators;
    
    public ParameterValidator(Validators validators)
    {
        this.validators = validators;
    }
    
    public void validateParameter(ParameterModel pm) throws SyntaxErrorException 
    {
        if (pm.getName() == null || pm.getName().length() == 0)
            throw new SyntaxErrorException("Parameters must have a name");
        // The value is checked after the name, so a model missing both reports the name error.
        if (pm.getValue() == null)
            throw new SyntaxErrorException("Parameters must have a value");
    }

}
