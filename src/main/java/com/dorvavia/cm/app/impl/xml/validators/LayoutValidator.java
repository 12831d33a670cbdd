/*
 * Validates a layout placed in a template: its name, its input template on the server, its layout
 * classes, its parameters and its children. It then checks that no layout nested below it reuses a
 * name already visited, using a recursive walk that shares one set of names.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.InputTemplateComponent;
import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.templatemodel.impl.LayoutModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LayoutValidator {

	protected Validators validators;
	 

	public LayoutValidator(Validators validators)
	{
		this.validators = validators;
	}

	public void validateLayout(LayoutModel lm) throws Exception
	{                                                          
	    if (lm.getName() == null || lm.getName().length() == 0)
	    {
	        throw new SyntaxErrorException("Layout name missing");
	    }	        
	    
	    // Only null is rejected; the name has already been checked, so the message can include it.
	    if (lm.getInputTemplate() == null)
	    {
	        throw new SyntaxErrorException("Input template missing in layout " + lm.getName());
	    }

	    ExternalContentId layoutInputTemplateId = new ExternalContentId(lm.getInputTemplate());
	    // must be to an input template in the server                    
	    validators.getValidator().
	    	checkInputTemplateIsLayout(layoutInputTemplateId);                    
	    
	    for (Iterator layoutClasses =
	        (Iterator) lm.getLayoutClasses().values().iterator(); layoutClasses.hasNext(); )
	    {
	        LayoutClassModel lcm = (LayoutClassModel)layoutClasses.next();
	
	        validators.getLayoutClassValidator().validateLayoutClass(lcm);
	    }
	
	    validators.getParametersValidator().validateParameters(lm);
	    // This call validates nested layouts in full, and each of them runs its own name walk with
	    // a fresh set.
	    validators.getChildElementValidator().validateChildElements(lm);
	
	    Set layoutNames = new HashSet();
	    
	    checkLayoutChildren(lm, layoutNames);    
	}

	/**
	 * Names are added and never removed, so the set holds every layout visited so far, not only
	 * ancestors. For example, layout A holding B and then C, where C holds another B, throws at
	 * the second B.
	 */
	private void checkLayoutChildren(LayoutModel lm, Set layoutNames)
	throws Exception 
	{
	    layoutNames.add(lm.getName());
	    
	    for (int i = 0; i < lm.getChildElements().size(); i++)
	    {
	        InputTemplateComponent itc = 
	            lm.getChildElements().get(i);
	
	        if (itc instanceof LayoutModel)
	        {
	            // A layout placed directly inside a layout with the same name, such as X inside X,
	            // is also caught here.
	            if (layoutNames.contains(itc.getName()))
	            {
	                throw new SyntaxErrorException(
	                    "A layout with name " + itc.getName() +
	                    " is not allowed within" + 
	                    " another layout with the same name");
	            }
	            
	            checkLayoutChildren((LayoutModel)itc, layoutNames);
	        }
	    }
	}

}
