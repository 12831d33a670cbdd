/*
 * Base for the package's classic JSP tags; it stores the page context and parent set by the
 * container and supplies default start and end results. Subclasses turn attribute strings into
 * values with evaluate and into content ids with evaluateContentId. Both need the page context set
 * before they run, and release clears it.
 */
package com.dorvavia.cm.servlet.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * Parent class to custom tags.
 */
@PublicApi
public abstract class SimpleTagSupport
    implements Tag
{
    /** Page Context */
    private PageContext _pageContext = null;
    
    /** Parent tag */
    private Tag _parent = null;

    /**
     * Sets PageContext
     */
    public void setPageContext(PageContext pageContext)
    {
        _pageContext = pageContext;
    }
    
    public void setParent(Tag parent)
    {
        _parent = parent;
    }

    public Tag getParent()
    {
        return _parent;
    }

    public void release()
    {
        _pageContext = null;
        _parent = null;
    }

    public int doStartTag()
        throws JspException
    {
        // Including the body lets nested tags such as Parameter run before the parent's doEndTag.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag()
        throws JspException
    {
        // EVAL_PAGE lets the rest of the page continue to be processed.
        return EVAL_PAGE;
    }

    /**
     * Returns PageContext.
     */
    protected PageContext getPageContext()
    {
        return _pageContext;
    }

    
    /**
     * Resolves an attribute to a ContentId. A String becomes a parsed id or an external id, while
     * ContentId, ContentRead and Policy values yield their own id. A null evaluation returns null,
     * and any other type throws JspException.
     */
    protected ContentId evaluateContentId(String expression)
        throws JspException
    {
        Object ec = evaluate(expression);
        
        // Create content id from a string (if a number)
        if (ec instanceof String) {
            String string = (String)ec;
            // Only digit-led strings are tried as parsed ids. One the factory rejects with
            // IllegalArgumentException stays a String and becomes an ExternalContentId below, as
            // "abc" does.
            if (string.length() > 0 && Character.isDigit(string.charAt(0)))
                try {
                    ec = ContentIdFactory.createContentId(string);
                } catch (IllegalArgumentException iae) {
                    // unable to create contentId
                }
            
            // Otherwise, create a external content id
            if (ec instanceof String) {
                ec = new ExternalContentId((String)ec);
            }
        }

        // Get id from ContentId, ContentRead or Policy.
        ContentId contentId =
            (ec instanceof ContentId) ?
            (ContentId)ec :
            ((ec instanceof ContentRead) ?
             ((ContentRead)ec).getContentId() :
             ((ec instanceof Policy) ? 
              ((Policy)ec).getContentId() :
              null));

        if (ec != null && contentId == null)
            throw new JspException("content id unknown:" + ec.getClass());

        return contentId;
    }

    /**
     * Evaluates an expression of the form ${...}; any other string is
     * returned as is.
     */
    protected Object evaluate(String expression)
        throws JspException
    {
        // Only strings that both start with "${" and end with "}" go to the JSTL evaluator, with
        // Object as the expected type; "x${a}" is returned literally. Callers check the expression
        // for null first.
        return
            expression.startsWith("${") && expression.endsWith("}") ? 
            ExpressionEvaluatorManager.evaluate("exp", expression, Object.class, _pageContext):
            expression;
    }
}
