package com.dorvavia.statistics.presentation.html.taglib;

import java.util.logging.Logger;

import javax.servlet.jsp.PageContext;

/**
 * Renders body if the current item of the iterator parent
 * equals the selected value of that parent.
 * 
 *
 */
public class SelectedObjectTag extends IterationItemTag
{
    protected static final String CLASS = SelectedObjectTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    private PageContext context;

    public int doStartTag()
    {
        int renderBody = SKIP_BODY;
        Object current = getCurrent();
        String parameter = getIteratorParent().getSelectedValue();
        
        // A null item or a null selected value never matches, so the body is skipped.
        if (current != null && parameter != null)
        {
            // The comparison uses toString and is case-sensitive, so a non-string item matches by
            // its text form.
            if (current.toString().equals(parameter))
            {
                renderBody = EVAL_BODY_INCLUDE;
            }
        }
        return renderBody;
    }
}
