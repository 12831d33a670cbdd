/*
 * Validates one field model: its name and input template first, then its editors, viewers,
 * optional policy and parameters, and finally its children. The child check recurses through
 * ChildElementValidator into nested fields and layouts. The first failing check throws and stops
 * the rest.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.templatemodel.impl.FieldModel;
import com.dorvavia.cm.templatemodel.impl.ViewerModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.Iterator;

public class FieldValidator 
{
    Validators validators;

    public FieldValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateField(FieldModel fm) throws Exception
    {                
        if (fm.getName() == null || fm.getName().length() == 0)
        {
            throw new SyntaxErrorException("Field name missing");
        }


        // Only null is rejected here; an empty string goes on to the ExternalContentId and the
        // server check.
        if (fm.getInputTemplate() == null)
        {
            throw new SyntaxErrorException("Input template missing in field " + fm.getName());
        }
        
        ExternalContentId fieldInputTemplateId = new ExternalContentId(fm.getInputTemplate());

        // must be to an input template in the server                    
        validators.getValidator().checkInputTemplateIsField(fieldInputTemplateId);

        // Only the map values are validated; the keys are not examined.
        for (Iterator editors = fm.getEditors().values().iterator(); editors.hasNext(); )
        {
            EditorModel em = (EditorModel)editors.next();

            validators.getEditorValidator().validateEditor(em);
        }

        for (Iterator viewers = fm.getViewers().values().iterator(); viewers.hasNext(); )
        {
            ViewerModel vm = (ViewerModel)viewers.next();

            validators.getViewerValidator().validateViewer(vm);
        }

        if (fm.getPolicy() != null)
        {
            validators.getPolicyValidator().validatePolicy(fm.getPolicy());
        }

        validators.getParametersValidator().validateParameters(fm);
        // Kept last, so errors in the field's own settings are reported before errors in any
        // nested component.
        validators.getChildElementValidator().validateChildElements(fm);
    }
}
