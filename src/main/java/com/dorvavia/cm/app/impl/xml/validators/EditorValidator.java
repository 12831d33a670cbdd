/*
 * Rejects an editor model with a null or empty class name, then checks that the named class is an
 * Editor with one public constructor.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class EditorValidator 
{

    protected Validators validators;
    
    public EditorValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateEditor(EditorModel ee)
        throws Exception
    {
        if (ee.getEditorClass() == null || ee.getEditorClass().length() == 0) 
        {
            throw new SyntaxErrorException("Editor class name may not be null");
        }

        // Not required: a class absent from the classpath only logs a warning.
        validators.getClassValidator().checkClass(ee.getEditorClass(), Editor.class, false);
    }

}
