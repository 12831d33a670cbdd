package com.dorvavia.cm.app.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.servlet.taglib.SimpleTagSupport;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.ConfigurationException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * A tag for marking content places. A content place is a named area of the page that
 * is associated with a certain content reference.<p>
 * 
 * This tag will trigger the rendering of a ContentPlaceRenderer, which is
 * configured in the servlet context for the current web module.<p>
 * 
 * To configure a renderer, change the servlet context init parameter called
 * 'contentPlaceRenderer' to point out the class of the ContentPlaceRenderer
 * implementation. All init parameters starting with 'contentPlaceRenderer.' 
 * will be injected into the renderer as properties. For example, consider
 * the parameter 'contentPlaceRenderer.colorFormatSizeFactor' and the
 * set method 'setColorFormatSizeFactor'. When the renderer is instantiated, the 
 * 'set' method will be invoked with the parameter value.<p>
 * 
 * Example:<p>

 * <pre>
 * &lt;ob:content content="${doc}" type="cm.Article" name="a"&gt;
 *   &lt;ob:contentPlace content="${doc}" place="title"&gt;
 *     &lt;h1&gt;&lt;app:get field="Headline"/&gt; | &lt;app:get field="Teaser"/&gt;&lt;/h1&gt;
 *   &lt;/ob:contentPlace&gt;
 * &lt;/ob:content&gt;
 * </pre>
 * 
 */

@PublicApi
public class ContentPlaceTag extends SimpleTagSupport
{
    private static String CLASS = ContentPlaceTag.class.getName ();
    private static Logger logger = Logger.getLogger (CLASS);
    
    /**
     * The current content id is available in this request attribute.
     */
    public static final String REQ_ATTR_CONTENT_ID = "contentId";

    /**
     * The current content place is available in this request attribute.
     */
    public static final String REQ_ATTR_CONTENT_PLACE = "place";
    
    /**
     * The current menu name is available in this attribute.
     */
    public static final String REQ_ATTR_MENU = "menu";
    
    /**
     * The current page name is available in this attribute.
     */
    public static final String REQ_ATTR_PAGE = "page";
        
    /**
     * Used for numbering the non-labeled places
     */
    protected static final String REQ_ATTR_CONTENT_TAG_COUNTER = ContentPlaceTag.class.getName () + ".placeCounter";
    
    /** 
     * The content place renderer instantiated based on the servlet context
     * init parameter 'contentPlaceRenderer'.
     */
    protected static ContentPlaceRenderer renderer;
    
    private String contentIdExpression;
    
    private ContentId contentId;
    
    /**
     * The old* fields hold the request attribute values found at start tag. Writing them back at
     * end tag lets nested places see their own values while the outer values return afterwards.
     */
    private ContentId oldContentId;
    
    private String place;
    
    private String oldPlace;
    
    private boolean placeGenerated;
    
    private String menu;
    
    private String oldMenu;   
    
    private String page;

    private String oldPage;    

    public void setContent (String contentIdExpression)
    {
        this.contentIdExpression = contentIdExpression;
    }

    public void setPlace (String place)
    {
        this.place = place;
    }
    
    public void setMenu (String menu)
    {
        this.menu = menu;
    }

    public void setPage (String page)
    {
        this.page = page;
    }
    
    /**
     * Numbers unnamed places per request. The first call returns "0", then "1", "2" and so on,
     * with the counter kept as a request attribute.
     */
    protected static String getNewPlaceName (ServletRequest request)
    {
        Integer counter = (Integer) request.getAttribute (REQ_ATTR_CONTENT_TAG_COUNTER);
     
        int count = 0;
        
        if (counter != null)
        {
            count = counter.intValue () + 1;
        }
        
        request.setAttribute (REQ_ATTR_CONTENT_TAG_COUNTER, new Integer (count));
                
        return "" + count;
    }

    @Override
    public int doStartTag () throws JspException
    {
    	contentId = evaluateContentId(contentIdExpression);
    	
        ServletRequest request = getPageContext ().getRequest ();
        
        // The renderer is created once and shared through the static field by all tags. The
        // servlet context of the first tag to reach this line decides its configuration.
        if (renderer == null)
        {
            try
            {
                renderer = ContentPlaceRendererConfigurator.getContentPlaceRenderer (getPageContext ().getServletContext ());
            } 
            catch (ConfigurationException e)
            {
                logger.logp (Level.SEVERE, CLASS, "doStartTag", "Could not configure content place tag renderer", e);
    
                // Clears the per-evaluation state before the failure is propagated.
                releaseInternal ();
                
                throw new JspException ("Could not configure content place tag renderer", e);
            }
        }
        
        // Setting the current menu
        oldMenu = (String) request.getAttribute (REQ_ATTR_MENU);
        request.setAttribute (REQ_ATTR_MENU, menu);
        
        // Setting the current page
        oldPage = (String) request.getAttribute (REQ_ATTR_PAGE);
        request.setAttribute (REQ_ATTR_PAGE, page);
                
        // Setting the current content id
        oldContentId = (ContentId) request.getAttribute (REQ_ATTR_CONTENT_ID);
        request.setAttribute (REQ_ATTR_CONTENT_ID, contentId);
        
        // Setting the place name, numbering it if none is given
        oldPlace = (String) request.getAttribute (REQ_ATTR_CONTENT_PLACE);

        // The generated name is stored in the place field and cleared again by releaseInternal.
        if (place == null)
        {
            place = getNewPlaceName (request);
            placeGenerated = true;
        }

        request.setAttribute (REQ_ATTR_CONTENT_PLACE, place);
        
        try
        {
            // The request attributes are already set at this point, so an included renderer JSP
            // can read them.
            renderer.renderBefore (contentId, place, getPageContext ());
        }
        catch (Exception e)
        {
            logger.logp (Level.SEVERE, CLASS, "doStartTag", "Could not render before content place tag", e);

            releaseInternal ();
                    
            throw new JspException ("Could not render before content place tag", e);
        }
        
        return EVAL_BODY_INCLUDE;
    }
    
    @Override
    public int doEndTag () throws JspException
    {
        ServletRequest request = getPageContext ().getRequest ();
        
        try
        {
            renderer.renderAfter (contentId, place, getPageContext ());

            // The old values are restored only after renderAfter, so the after rendering still
            // sees this tag's menu, page, content and place.
            request.setAttribute (REQ_ATTR_MENU, oldMenu);
            request.setAttribute (REQ_ATTR_PAGE, oldPage);
            request.setAttribute (REQ_ATTR_CONTENT_ID, oldContentId);
            request.setAttribute (REQ_ATTR_CONTENT_PLACE, oldPlace);
        }
        catch (Exception e)
        {
            throw new JspException ("Could not render after content place tag", e);
        }
        finally
        {
            // Runs whether or not renderAfter throws.
            releaseInternal ();
        }

        return EVAL_PAGE;
    }
    
    /**
     * Clears only per-evaluation state. The attributes set from the page stay until release.
     */
    protected void releaseInternal ()
    {
        contentId = null;
        oldContentId = null;
        oldPlace = null;
        oldMenu = null;
        oldPage = null;
        
        if (placeGenerated)
        {
            place = null;
            placeGenerated = false;
        }
    }
    
    @Override
    public void release ()
    {
        super.release ();
        
        releaseInternal ();
        
        contentIdExpression = null;
        place = null;
        menu = null;
        page = null;
    }
}
