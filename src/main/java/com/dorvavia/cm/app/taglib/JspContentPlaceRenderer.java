/*
 * Renders a content place by including a JSP before and after the tag body. The paths are set
 * through setBeforeJsp and setAfterJsp, which the configurator calls for the init parameters
 * "contentPlaceRenderer.beforeJsp" and "contentPlaceRenderer.afterJsp". contentId and place are
 * not used here; included pages can read them from the request attributes that ContentPlaceTag
 * sets.
 */
package com.dorvavia.cm.app.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

/**
 * An implementation of ContentPlaceRenderer that renders jsp files
 * in the {@link ContentPlaceTag}.
 *
 */
@PublicApi
public class JspContentPlaceRenderer implements ContentPlaceRenderer
{
    protected String beforeJspFile;
    
    protected String afterJspFile;
    
    public void setBeforeJsp (String beforeJspFile)
    {
        this.beforeJspFile = beforeJspFile;
    }
    
    public void setAfterJsp (String afterJspFile)
    {
        this.afterJspFile = afterJspFile;
    }

    @Override
    public void renderBefore (ContentId contentId, String place, PageContext pageContext) throws ServletException, IOException
    {
        // A missing path surfaces only when a tag renders, because the configurator calls setters
        // just for parameters that are present.
        if (beforeJspFile == null)
        {
            throw new ServletException ("No 'beforeJsp' has been defined");
        }
        
        // The included page shares the current request, so it sees the tag's content id, place,
        // menu and page attributes.
        pageContext.include (beforeJspFile);
    }

    @Override
    public void renderAfter (ContentId contentId, String place, PageContext pageContext) throws ServletException, IOException
    {
        if (afterJspFile == null)
        {
            throw new ServletException ("No 'afterJsp' has been defined");
        }
        
        pageContext.include (afterJspFile);
    }    
}
