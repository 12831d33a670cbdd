/*
 * Copy filter that blocks copying only when the source is a Model whose "inherit" attribute is
 * Boolean.TRUE; any other source or attribute value, including null, allows the copy.
 */
package com.dorvavia.siteengine.model;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelCopyFilter;

public class ModelCopyInheritFilter implements ModelCopyFilter
{
    public ModelCopyInheritFilter()
    {
        // empty
    }
    
    public boolean applyCopy(Object source, Object target)  throws Exception
    {
        if (source instanceof Model)
        {
            Object inherit = ((Model)source).getAttribute("inherit");
            if (inherit instanceof Boolean)
            {
                return !((Boolean)inherit).booleanValue();
            }
        }
        
        return true;
    }
}
