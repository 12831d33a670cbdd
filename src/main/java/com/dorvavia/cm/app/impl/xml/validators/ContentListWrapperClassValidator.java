/*
 * Checks that a content list wrapper class model names a class and, if that class can be loaded,
 * that it is a ContentListWrapper with a single public constructor.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.policy.ContentListWrapper;
import com.dorvavia.cm.templatemodel.impl.ContentListWrapperClassModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

public class ContentListWrapperClassValidator 
{
    protected Validators validators;
    
    public ContentListWrapperClassValidator(Validators validators)
    {
        this.validators = validators;
    }

    public void validateContentListWrapperClass(ContentListWrapperClassModel clwcm)
        throws Exception
    {                                           
        if (clwcm.getContentListWrapperClass() == null ||
            clwcm.getContentListWrapperClass().length() == 0) 
        {
            throw new SyntaxErrorException("Content list wrapper class name may not be empty");
        }        

        // With false, a class missing from the classpath is logged instead of rejected.
        validators.getClassValidator().checkClass(
            clwcm.getContentListWrapperClass(), 
            ContentListWrapper.class, false);
    }
}
