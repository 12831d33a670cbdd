/*
 * Validates a whole input template model in a fixed order: name, editors, viewers, optional
 * policy, optional major type, content lists, parameters, child fields and layouts, and finally
 * output templates. Each step delegates to the matching validator from the shared registry, and
 * the first failure throws and skips the remaining steps.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.ContentListModel;
import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.templatemodel.impl.InputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.OutputTemplatesModel;
import com.dorvavia.cm.templatemodel.impl.ViewerModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.Iterator;

public class InputTemplateValidator 
{
    protected Validators validators;
    
    public InputTemplateValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateInputTemplate(InputTemplateModel itm)
        throws Exception
    {        
        if (itm.getName() == null || itm.getName().length() == 0)
        {
            throw new SyntaxErrorException("Missing input template name");
        }
        
        for (Iterator editors =
            (Iterator) itm.getEditors().values().iterator(); editors.hasNext(); )
        {
            EditorModel em = (EditorModel)editors.next();

            validators.getEditorValidator().validateEditor(em);                    
        }

        for (Iterator viewers =
            (Iterator) itm.getViewers().values().iterator(); viewers.hasNext(); )
        {
            ViewerModel vm = (ViewerModel)viewers.next();

            validators.getViewerValidator().validateViewer(vm);
        }

        if (itm.getPolicy() != null)
        {
            validators.getPolicyValidator().validatePolicy(itm.getPolicy());
        }

        // The type is optional. When it is set, it must name a major known to the server, and any
        // exception from the lookup is turned into one syntax error that names the type and the
        // template.
        if (itm.getType() != null && itm.getType().length() > 0)
        {
            try
            {
                validators.getValidator().getServer().getMajorByName(itm.getType());
            }
            catch (Exception e)
            {
                // With type "article" on template "news", the message reads "No such major:
                // article in input template news".
                throw new SyntaxErrorException(
                    "No such major: " + 
                    itm.getType() + " in input template " + 
                    itm.getName());
            }
        }                

        for (Iterator contentLists =
            (Iterator) itm.getContentLists().values().iterator(); contentLists.hasNext(); )
        {
            ContentListModel clm = (ContentListModel)contentLists.next();

            // A content list with a non-empty input template must point to a template that the
            // server accepts as a content list wrapper; content lists without one are skipped.
            if (clm.getInputTemplate() != null && 
                clm.getInputTemplate().length() > 0) 
                {
                validators.getValidator().checkInputTemplateIsContentListWrapper(
                    new ExternalContentId(clm.getInputTemplate()));                    
                }
        }        

        validators.getParametersValidator().validateParameters(itm);
        // Children are checked after the parameters, and this call starts the recursive walk into
        // nested fields and layouts.
        validators.getChildElementValidator().validateChildElements(itm);

        for (Iterator outputTemplates =
            (Iterator) itm.getOutputTemplates().values().iterator(); 
            outputTemplates.hasNext(); )
        {
            OutputTemplatesModel otm = 
                (OutputTemplatesModel)outputTemplates.next();

            validators.getOutputTemplatesValidator().validateOutputTemplates(otm);
        }
    }
}
