/*
 * Checks the direct children of a template component for name clashes and then validates each
 * field or layout child through the shared Validators registry. The field and layout validators
 * call back into this class for their own children, so the whole component tree is walked depth
 * first, with duplicates checked level by level.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.templatemodel.FieldDescription;
import com.dorvavia.cm.templatemodel.impl.FieldModel;
import com.dorvavia.cm.templatemodel.impl.InputTemplateComponent;
import com.dorvavia.cm.templatemodel.impl.InputTemplateComponentParent;
import com.dorvavia.cm.templatemodel.impl.LayoutModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.HashSet;

public class ChildElementValidator 
{
    Validators validators;

    public ChildElementValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateChildElements(InputTemplateComponentParent tmp)
        throws Exception
    {
        // childNames holds the name of every direct child. childFieldNames holds the names of
        // field children plus the field names that each layout child declares.
        HashSet childNames = new HashSet();
        HashSet childFieldNames = new HashSet();

        for (int i = 0; i < tmp.getChildElements().size(); i++)
        {
            Object childElement = tmp.getChildElements().get(i);

            String name = ((InputTemplateComponent)childElement).getName();

            // Checked for every kind of child, so a field and a layout with the same name also
            // clash; the first duplicate stops the whole validation.
            if (childNames.contains(name))
            {
                throw new SyntaxErrorException("There is already a field or layout named " + name);
            }
            else
            {
                childNames.add(name);
            }

            if (childElement instanceof FieldModel)
            {
                // This can fire even after the childNames check passes: a layout child that
                // declares field "title", followed by a field child named "title", throws here.
                if (childFieldNames.contains(name))
                {
                    throw new SyntaxErrorException("There is already a field named " + name);
                }
                else
                {
                    childFieldNames.add(name);
                }

                validators.getFieldValidator().validateField((FieldModel)childElement);
            }
            else if (childElement instanceof LayoutModel)
            {
                LayoutModel layoutModel = (LayoutModel)childElement;                        

                FieldDescription[] fd = layoutModel.getFieldDescriptions();

                for (int j = 0; j < fd.length; j++)                        
                {
                    // A layout's declared field names share one set with its sibling fields, so
                    // two sibling layouts that declare the same field name also clash.
                    name = fd[j].getName();
                    if (childFieldNames.contains(name))
                    {
                        throw new SyntaxErrorException("There is already a field named " + name);
                    }
                    else
                    {
                        childFieldNames.add(name);
                    }
                }

                validators.getLayoutValidator().validateLayout(layoutModel);
            }
        }
    }

}
