package com.dorvavia.cm.app.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PreviewActionShortcuts;
import com.dorvavia.cm.servlet.taglib.ParameterTag;
import com.dorvavia.cm.servlet.taglib.SimpleTagSupport;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Provides predefined actions for previews. The tag supports the actions
 * view, edit, editpart and copy. These can be used with parameters
 * ('menu' and 'page', and 'part' for editpart), to specify what to
 * view/edit.<p> 
 * 
 * This tag can be used with these attributes:
 * 
 * - content - the content being edited. Nothing is written if the
 * content is missing.<br>
 * - action - the action to perform (view, edit, editpart, copy). 
 * <br>
 * Example:<p>
 * 
 * <pre>
 *   &lt;ob:preview-action action="edit" content="${myTeaser}"/&gt;
 * </pre>
 * 
 */
@PublicApi
public class PreviewAction extends SimpleTagSupport implements ParameterTag
{
    protected final static String CLASS = PreviewAction.class.getName ();
    protected final static Logger logger = Logger.getLogger (CLASS);
    
    /**
     * Filled by nested parameter tags through addParameter. It is recreated in doEndTag and release so
     * parameters from one use do not carry over to the next.
     */
    private Map params = new HashMap ();
    
    private String action;
    
    private String contentIdExpression;

    @Override
    public void addParameter (String parameter, Object value)
    {
        if (this.params == null)
        {
            this.params = new HashMap ();
        }
        
        this.params.put (parameter, value);
    }

    public void setAction (String action)
    {
        this.action = action;
    }

    public void setContent (String contentIdExpression)
    {
        this.contentIdExpression = contentIdExpression;
    }
    
    @Override
    public int doEndTag () throws JspException {
        Map params = this.params;
        this.params = new HashMap ();
        
        // Any action other than view, edit, editpart or copy leaves this null, and then nothing is
        // written.
        String actionStr = null;
        ContentId contentId = null;
        
        if (contentIdExpression != null) {
            contentId = evaluateContentId (contentIdExpression);
        }

        // Without content, nothing is written.
        if (contentId == null)
        {
            return SKIP_BODY;
        }
        
        ServletRequest request = getPageContext ().getRequest ();

        // An explicit menu parameter takes precedence over the value set by an enclosing
        // ContentPlaceTag. The same applies to page.
        String menu = (String) params.get ("menu");
        
        if (menu == null)
        {
            menu = (String) request.getAttribute (ContentPlaceTag.REQ_ATTR_MENU);
        }
        
        String page = (String) params.get ("page");
        
        if (page == null)
        {
            page = (String) request.getAttribute (ContentPlaceTag.REQ_ATTR_PAGE);
        }
        
        // action must be set. It is matched case-sensitively.
        if (action.equals ("view"))
        {
            actionStr = PreviewActionShortcuts.getViewAction (contentId, menu, page);
        } else if (action.equals ("edit"))
        {
            actionStr = PreviewActionShortcuts.getEditAction (contentId, menu, page);
        } else if (action.equals ("editpart"))
        {
            // editpart ignores menu and page and requires a part parameter.
            String part = (String) params.get ("part");
            
            if (part == null)
            {
                throw new JspException ("Missing parameter 'part' for action 'editpart'");
            }
            
            actionStr = PreviewActionShortcuts.getEditPartAction (contentId, part);
        } else if (action.equals ("copy"))
        {
            // copy uses the request and the content, not menu or page.
            actionStr = PreviewActionShortcuts.getCopyAction (getPageContext ().getRequest (), contentId);
        }
        
        try
        {
            if (actionStr != null)
            {
                getPageContext ().getOut ().write (actionStr);
            }
        } catch (IOException ioe)
        {
            throw new JspException ("Could not write action string", ioe);
        }
        
        return EVAL_PAGE;
    }

    @Override
    public void release ()
    {
        super.release ();

        params = new HashMap ();
        action = null;
        contentIdExpression = null;
    }    
}
