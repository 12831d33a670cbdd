package com.dorvavia.cm.servlet.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Parent class to tags which handles 'content' and 'path' parameters.
 */
@PublicApi
public abstract class AbstractContentPathTag
    extends SimpleTagSupport
    implements ParameterTag
{

    /** Parameters to include in url */
    private Map<String,Object> _params;
    /** Content Expression */
    private String _contentExpression;
    /** Path Expression */
    private String _pathExpression;

    /**
     * Adds a parameter to be included in the url.
     */
    @Override
    public void addParameter(String parameter, Object value)
    {
        // The map is created lazily, so getParameters returns null when no parameter was added.
        // Adding the same name again replaces the earlier value.
        if (_params == null)
            _params = new HashMap<String,Object>();

        _params.put(parameter, value);
    }

    /**
     * Destination content.
     */
    public void setContent(String contentExpression)
        throws JspException
    {
        _contentExpression = contentExpression;
    }

    /**
     * Content ID path or Site ID.
     */
    public void setPath(String pathExpression)
        throws JspException
    {
        _pathExpression = pathExpression;
    }

    public void release()
    {
        super.release();
        _params = null;
        _contentExpression = null;
        _pathExpression = null;
    }

    public int doStartTag()
        throws JspException
    {
        // Cleared at every start because nested parameter tags add to this map during the body. A
        // pooled, reused handler would otherwise keep the previous use's parameters.
        _params = null;

        return super.doStartTag();
    }

    /**
     * Returns the parameter map.
     */
    protected Map getParameters()
    {
        return _params;
    }

    /**
     * Returns the full path to the destination content.
     *
     * @return full path.
     */
    protected ContentId[] getContentPath()
        throws JspException
    {
        // The destination content, when given, is appended last; File uses only that last element
        // as its target.
        List path = getBasePath();
        if (path == null)
            path = new ArrayList(1);
        ContentId contentId = getContentId();

        if (contentId != null)
            path.add(contentId);

        return (ContentId[])path.toArray(new ContentId[0]);
    }

    /**
     * Returns the base path, not including destination content, to
     * the destination content.
     *
     * @return base path.
     */
    protected List getBasePath()
        throws JspException
    {
        // Without a path attribute the base path is an empty list.
        List path = (_pathExpression != null) ? evaluateContentIdPath(_pathExpression) : new ArrayList(0);
        return path;
    }

    /**
     * Returns destination content.
     *
     * @return destination content.
     */
    protected ContentId getContentId()
        throws JspException
    {
        ContentId id = null;

        // Returns null when no content attribute is set.
        if (_contentExpression != null)
            id = evaluateContentId(_contentExpression);

        return id;
    }

    /**
     * Evaluates expression to a content id.
     *
     * @return content id list.
     */
    protected List evaluateContentIdPath(String expression)
        throws JspException
    {
        Object ep = evaluate(expression);
        // A string result is resolved to ids by the path translator bound to the request. A List
        // or ContentId[] result is used directly.
        if (ep instanceof String) {
            try {
                String ps = (String)ep;
                ServletRequest sr = getPageContext().getRequest();
                ContentPathTranslator cpt = RequestPreparator.getPathTranslator(sr);
                ep = cpt.getContentIdList(ps);
            } catch (CMException cme) {
                throw new JspException("unable to calculate path", cme);
            }
        }

        // A ContentId[] is copied into an ArrayList because Arrays.asList alone is fixed-size and
        // getContentPath appends to the path.
        List path = (ep instanceof List) ?
                (List)ep :
                ((ep instanceof ContentId[]) ?
                 new ArrayList(Arrays.asList((Object[])ep)) :
                 null);

        // A null result yields a null path; any other type is rejected.
        if (ep != null && path == null)
            throw new JspException("path unknown type:" + ep.getClass());

        return path;
    }
}
