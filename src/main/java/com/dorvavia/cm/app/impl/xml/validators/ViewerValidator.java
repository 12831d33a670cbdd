/*
 * Requires a viewer model to name a viewer class, then asks the shared ClassValidator to check it
 * against Viewer with the flag false, unlike PolicyValidator, which passes true and two types.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.templatemodel.impl.ViewerModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class ViewerValidator {
    protected Validators validators;
    
    public ViewerValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateViewer(ViewerModel ve) throws Exception {
        if (ve.getViewerClass() == null || ve.getViewerClass().length() == 0)
            throw new SyntaxErrorException("Viewer class name may not be null");

        validators.getClassValidator().checkClass(ve.getViewerClass(), Viewer.class, false);
    }
}
