/*
 * Validates a named list of content ids. The name must not be empty, the list must hold at least
 * one entry, and every external id in it must pass the server-side check.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.IdParameterListModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.List;

public class IdParameterListValidator 
{
    
    protected Validators validators;
    
    public IdParameterListValidator(Validators validators)
    {
        this.validators = validators;
    }


    public void validateIdParameterList(IdParameterListModel iplm)
        throws Exception
    {
        if (iplm.getName() == null || iplm.getName().length() == 0)
        {
            throw new SyntaxErrorException("Id parameter lists must have name attribute");
        }

        if (iplm.getIdParameterList().size() == 0)
        {
            throw new SyntaxErrorException("Id parameter list '" + 
                                        iplm.getName() + "' is empty. This is not allowed.");
        }

        
        List idParamList = iplm.getIdParameterList();
                
        for (int i = 0; i < idParamList.size(); i++)
        {
            // Each entry is cast to ContentId, so an element of any other type fails with
            // ClassCastException.
            ContentId id = (ContentId)idParamList.get(i);                                
            
            // Ids that are not ExternalContentId are accepted without any lookup.
            if (id instanceof ExternalContentId)
            {
                validators.getValidator().checkExternalId((ExternalContentId)id);
            }                
        }        
    }

}
