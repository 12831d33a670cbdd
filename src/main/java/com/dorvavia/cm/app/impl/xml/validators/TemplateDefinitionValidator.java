/*
 * Validates every template in a definition: input templates first, each sent by its concrete type
 * to the input, layout or content-list-wrapper validator from Validators, then each output
 * template through the output template validator. An exception from any of them ends validation of
 * the rest.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.templatemodel.impl.ContentListWrapperInputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.InputTemplateBase;
import com.dorvavia.cm.templatemodel.impl.InputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.LayoutInputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.OutputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.TemplateDefinitionModel;

public class TemplateDefinitionValidator {
    protected Validators validators;
    
    public TemplateDefinitionValidator(Validators validators)
    {
        this.validators = validators;
    }
    
    public void validateTemplateDefinition(TemplateDefinitionModel tdm) throws Exception {
        for (int i = 0; i < tdm.getInputTemplates().size(); i++) {
            InputTemplateBase itm = tdm.getInputTemplates().get(i);
            
            // An entry matching none of the three types is passed over without error or check.
            if (itm instanceof InputTemplateModel)
                validators.getInputTemplateValidator().validateInputTemplate((InputTemplateModel) itm);
            else if (itm instanceof LayoutInputTemplateModel)
                validators.getLayoutTemplateValidator().validateLayoutTemplate((LayoutInputTemplateModel) itm);
            else if (itm instanceof ContentListWrapperInputTemplateModel)
                validators.getContentListWrapperTemplateValidator().validateContentListWrapperTemplate((ContentListWrapperInputTemplateModel) itm);
        }

        // Output templates are reached only when all input templates passed.
        for (int i = 0; i < tdm.getOutputTemplates().size(); i++) {
            OutputTemplateModel otm = tdm.getOutputTemplates().get(i);
            validators.getOutputTemplateValidator().validateOutputTemplate(otm);
        }

    }
}
