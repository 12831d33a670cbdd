package com.dorvavia.cm.app.taglib;

import com.dorvavia.cm.app.servlet.PreviewFilter;
import com.dorvavia.cm.servlet.taglib.SimpleTagSupport;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * An add-on for a page head, that if running in preview mode will include the
 * enclosed page fragment.<p>
 * 
 * The fragment is included only once per request. Nested PreviewHead tags are
 * evaluated while an outer PreviewHead is being evaluated; a counter of ongoing
 * evaluations is kept in the request so that the PreviewFoot tag can tell when
 * the head is done.
 *
 */
@PublicApi
public class PreviewHead extends SimpleTagSupport
{
	/**
	 * The same key is used in request scope, marking once per request, and in page scope, marking
	 * the page that ran the head, which is what PreviewFoot reads.
	 */
	private static final String IS_PREVIEW_HEAD_INCLUDED= 
		PreviewHead.class.getName()+".isPreviewHeaderIncluded";
	
    private static final String EVALUATING_PREVIEW_HEAD=
    	PreviewHead.class.getName()+".evaluatingPreviewHead";
	
	/**
	 * Check if the PreviewHead is already included in the request,
	 * i.e. that the PreviewHead tag has been evaluated in this request.
	 */
    public static boolean isPreviewHeadIncluded (ServletRequest request)
    {
    	Boolean isPreviewHeadIncluded = 
    		(Boolean) request.getAttribute (IS_PREVIEW_HEAD_INCLUDED);

        if (isPreviewHeadIncluded != null)
    	{
    		return isPreviewHeadIncluded;
    	}
        
        return false;
    }
    
	/**
	 * Check if the PreviewHead tag has been evaluated on the current page.
	 * Unlike isPreviewHeadIncluded, this only looks at the page scope and
	 * does not see evaluations made in other JSP files.
	 */
    public static boolean isPreviewHeadRunOnPage (PageContext pageContext)
    {
    	Boolean isPreviewHeadRunOnPage = 
    		(Boolean) 
    		pageContext.
            getAttribute (
                    IS_PREVIEW_HEAD_INCLUDED,PageContext.PAGE_SCOPE);

        if (isPreviewHeadRunOnPage != null)
    	{
        	return isPreviewHeadRunOnPage;
    	}
        
        return false;
    }
	
    /**
     * Public so that PreviewFoot can refuse to render while a head is still open.
     */
    public static int getNumberEvaluatingPreviewHead (ServletRequest request)
    {
        Integer numberEvaluatingPreviewHead =  
                (Integer) request.getAttribute (EVALUATING_PREVIEW_HEAD);
        
        if (numberEvaluatingPreviewHead != null)
        {
            return numberEvaluatingPreviewHead;
        }
        
        return 0;
    }
    
    @Override
    public int doStartTag ()
            throws JspException
    {
        ServletRequest request= getPageContext ().getRequest ();
        if (!PreviewFilter.isPreview (request))
        {
            // not in preview
            return SKIP_BODY;
        }

        int numberEvaluating = getNumberEvaluatingPreviewHead (request);

        // While a head is open, nested heads always include their body and raise the counter, even
        // though the included flag is already set.
        if (numberEvaluating > 0) {
            request.setAttribute (EVALUATING_PREVIEW_HEAD, new Integer (numberEvaluating + 1));
            return EVAL_BODY_INCLUDE;
        }
        else
        {
            // Outside any open head, a second head in the same request is skipped.
            if (isPreviewHeadIncluded (request))
            {
                // In preview mode, but preview head has been included already.
                return SKIP_BODY;
            }
            else
            {
                // Both scopes are set. Only the page-scope flag lets a PreviewFoot on this page
                // run.
                request.setAttribute (IS_PREVIEW_HEAD_INCLUDED, new Boolean (true));
                request.setAttribute (EVALUATING_PREVIEW_HEAD, new Integer (1));
                
                getPageContext ().
                setAttribute (IS_PREVIEW_HEAD_INCLUDED, new Boolean (true), PageContext.PAGE_SCOPE);
                
                // Preview, not included
                return EVAL_BODY_INCLUDE;
            }
        }
    }

    @Override
    public int doEndTag () throws JspException
    {
        ServletRequest request= getPageContext ().getRequest ();

        int numberEvaluating = getNumberEvaluatingPreviewHead (request);
        
        // This decrements on every end tag, including those whose start was skipped. Clamping at 0
        // keeps those from driving the count negative.
        request.setAttribute (EVALUATING_PREVIEW_HEAD, new Integer (Math.max (0, numberEvaluating - 1)));
        
        return EVAL_PAGE;
    }
}
