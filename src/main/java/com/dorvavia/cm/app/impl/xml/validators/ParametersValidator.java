/*
 * Walks a template model's three parameter lists in a fixed order (plain parameters, id
 * parameters, id parameter lists) and hands each entry to the matching validator from Validators.
 * The first exception stops the walk, so later entries are not checked.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.templatemodel.impl.IdParameterListModel;
import com.dorvavia.cm.templatemodel.impl.IdParameterModel;
import com.dorvavia.cm.templatemodel.impl.ParameterModel;
import com.dorvavia.cm.templatemodel.impl.TemplateModelCommon;

public class ParametersValidator {
    protected Validators validators;
    
    public ParametersValidator(Validators validators)
    {
        this.validators = validators;
    }
    
    public void validateParameters(TemplateModelCommon tmc) throws Exception
    {
        // getParameters() is called for both the size and the element on every pass; each list
        // must be non-null, and an empty list just skips its loop.
        for (int i=0; i<tmc.getParameters().size(); i++) {
            ParameterModel pm = tmc.getParameters().get(i);
            
            validators.getParameterValidator().validateParameter(pm);
        }
        
        for (int i=0; i<tmc.getIdParameters().size(); i++) {
            IdParameterModel ipm = tmc.getIdParameters().get(i);
            
            validators.getIdParameterValidator().validateIdParameter(ipm);
        }

        for (int i=0; i<tmc.getIdParameterLists().size(); i++) {
            IdParameterListModel ipm = tmc.getIdParameterLists().get(i);

            validators.getIdParameterListValidator().validateIdParameterList(ipm);
        }
    }

}
