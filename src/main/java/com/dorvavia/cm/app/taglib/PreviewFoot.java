package com.dorvavia.cm.app.taglib;

import com.dorvavia.cm.servlet.taglib.SimpleTagSupport;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * An add-on for a page body, that will include the enclosed JSP fragment
 * once per request, when the PreviewHead tag has run on the same page and
 * no PreviewHead is being evaluated.<p>
 * 
 * Nested PreviewFoot tags are tracked with a counter of ongoing evaluations
 * in the request; the foot is marked as included when the outermost
 * evaluation ends.
 *
 */

@PublicApi
public class PreviewFoot extends SimpleTagSupport
{
    private static final String IS_PREVIEW_FOOT_INCLUDED=
        PreviewFoot.class.getName()+".isPreviewFooterIncluded";
    
    private static final String EVALUATING_PREVIEW_FOOT=
        PreviewFoot.class.getName()+".evaluatingPreviewFoot";
    
	/**
	 * True only when this instance incremented the counter in doStartTag, so that doEndTag
	 * decrements it just once.
	 */
	private boolean evaluating=false;
	
	/**
	 * Check if the PreviewFoot is already included in the request,
	 * i.e. that an evaluation of the PreviewFoot tag has ended.
	 */
    public static boolean isPreviewFootIncluded (ServletRequest request)
    {
    	Boolean isPreviewFootIncluded = 
    		(Boolean) request.getAttribute (IS_PREVIEW_FOOT_INCLUDED);

        if (isPreviewFootIncluded != null)
    	{
    		return isPreviewFootIncluded;
    	}
        
        return false;
    }

    static int getNumberEvaluatingPreviewFoot (ServletRequest request)
    {
        Integer numberEvaluatingPreviewFoot =  
                (Integer) request.getAttribute (EVALUATING_PREVIEW_FOOT);
        
        if (numberEvaluatingPreviewFoot != null)
        {
            return numberEvaluatingPreviewFoot;
        }
        
        return 0;
    }

    @Override
    public int doStartTag () throws JspException
    {
    	ServletRequest request = getPageContext ().getRequest ();
    	
    	// PreviewHead must have run in this same page scope. A head that ran in another JSP of the
    	// request does not count.
    	if (PreviewHead.isPreviewHeadRunOnPage (getPageContext ()))
    	{
            // The foot is skipped while any PreviewHead is still open, and after a foot has
            // already finished once in this request.
            if (
                    PreviewHead.getNumberEvaluatingPreviewHead (request) == 0 && 
                    !isPreviewFootIncluded (request)) 
            {
                evaluating = true;
                // A nested foot starts before the included flag is set, so it is included as well
                // and raises the counter.
                Integer numEvaluating = new Integer (1 + getNumberEvaluatingPreviewFoot (request));
                
                request.setAttribute (EVALUATING_PREVIEW_FOOT,  numEvaluating);
                
                return EVAL_BODY_INCLUDE;
            }
            else {
                return SKIP_BODY;
            }
    	}
    	else 
    	{
	        return SKIP_BODY;
    	}

    }

    @Override
    public int doEndTag ()
    {
        if (evaluating) {
            ServletRequest request = getPageContext ().getRequest ();

            evaluating = false;
            
            // Clamping at 0 keeps the counter from going negative.
            Integer numEvaluating = 
            	new Integer (Math.max (getNumberEvaluatingPreviewFoot (request) - 1, 0));
            
            request.setAttribute (EVALUATING_PREVIEW_FOOT, numEvaluating);
            
            // The included flag is set only when the outermost foot ends. For example, a counter
            // of 2 going to 1 leaves it unset, while 1 going to 0 sets it.
            if (numEvaluating.intValue () == 0) {
                request.setAttribute (IS_PREVIEW_FOOT_INCLUDED, new Boolean (true));
            }
        }
        
        return EVAL_PAGE;
    }
}
