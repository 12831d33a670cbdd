package com.dorvavia.cm.app.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

/**
 * An interface for rendering the content place tag. Implement this interface and 
 * set the servlet context parameter contentPlaceRenderer to make the {@link ContentPlaceTag}
 * render you own stuff at the beginning and end of each ContentPlaceTag.
 *
 */
@PublicApi
public interface ContentPlaceRenderer
{
    /**
     * Called from ContentPlaceTag.doStartTag before the body is included. An exception here aborts
     * the tag as a JspException.
     */
    public void renderBefore (ContentId contentId, String place, PageContext pageContext) throws ServletException, IOException;
    /**
     * Called from ContentPlaceTag.doEndTag after the body has been included.
     */
    public void renderAfter (ContentId contentId, String place, PageContext pageContext) throws ServletException, IOException;
}
