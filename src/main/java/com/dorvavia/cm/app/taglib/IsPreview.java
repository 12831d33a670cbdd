package com.dorvavia.cm.app.taglib;

import com.dorvavia.cm.app.servlet.PreviewFilter;
import com.dorvavia.cm.servlet.taglib.SimpleTagSupport;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.jsp.JspException;

/**
 * If this tag is called while previewing content, the content inside the tag will be included;
 * otherwise, nothing will be included. 
 * 
 * Use this tag if you want to perform special tasks that only make sense while
 * in preview.
 *
 */
@PublicApi
public class IsPreview extends SimpleTagSupport
{
    @Override
    public int doStartTag () throws JspException
    {
        // The body is included only when PreviewFilter reports preview for this request; otherwise
        // it is skipped.
        if (PreviewFilter.isPreview (getPageContext ().getRequest ()))
        {
            return EVAL_BODY_INCLUDE;
        }
        else
        {
            return SKIP_BODY;
        }
    }
}
