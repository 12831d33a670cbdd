package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.OutputTemplatePolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An abstract output template that is rendered through a servlet. This output
 * template keeps a render context in the request that contains information
 * about which content is being rendered, in which mode and so on. The context
 * is restored to the previous one when rendering is done, and is also used to
 * decide whether debug information should be shown.
 */
@PublicApi
public abstract class AbstractServletOutputTemplate extends OutputTemplatePolicy implements ServletOutputTemplate
{
    private final static String CLASS = AbstractServletOutputTemplate.class.getName();
    private final static Logger LOG = Logger.getLogger(CLASS);

    public final static String DORVAVIA_CONTEXT = "dorvavia";

    public final static String PARAMETER_DEBUG = "debug";

    public final static String DEBUG_PERMISSION = "15DEBUG";

    public AbstractServletOutputTemplate()
    {
    }

    /**
     * Final so that saving and restoring the context cannot be bypassed. Nested renders each
     * install their own context, and the finally block puts back the outer one even when rendering
     * throws.
     */
    public final long render(
        ContentId[] cp,
        String mode,
        HttpServletRequest req,
        HttpServletResponse resp)
        throws CMException, IOException, ServletException
    {
        // save old one to be restored later
        Object oldDorvaviaContext = req.getAttribute(DORVAVIA_CONTEXT);

        try
        {
            // create new
            req.setAttribute(DORVAVIA_CONTEXT, new Context(req, cp, mode));
            // A null or empty path renders with a null content id.
            ContentId cId = cp != null && cp.length > 0
                ? cp[0]
                : null;
            return renderInternal(cId, mode, req, resp);
        }
        finally
        {
            // restore old one
            req.setAttribute(DORVAVIA_CONTEXT, oldDorvaviaContext);
        }
    }


    /**
     * Do the real work of rendering.
     */
    protected abstract long renderInternal(
        ContentId contentId, String mode,
        HttpServletRequest req, HttpServletResponse resp)
        throws CMException, IOException, ServletException;

    /**
     * Returns the context stored by the innermost render still running on this request, or null if
     * none was stored.
     */
    public static Context getContext(HttpServletRequest req)
    {
        return (Context) req.getAttribute(AbstractServletOutputTemplate.DORVAVIA_CONTEXT);
    }


    /**
     * Context object accessible by output templates, holding the content path
     * and mode of the current rendering level.
     */
    public class Context
    {
        /**
         * Context is an inner class, so getCMServer() and getOutputTemplate() refer to the
         * enclosing output template.
         */
        public final static String CONTENT_ATTRIBUTE = "contentToRender";

        protected final ContentId[] _contentPath;
        protected final String[] _debugParams;
        protected final String _mode;

        protected ContentId[] _contentSubPath;
        protected Boolean _debugMode;
        protected Object _content;

        protected Context(
            HttpServletRequest request,
            ContentId[] contentPath,
            String mode)
        {
            // Debug parameters are read once, when this rendering level starts.
            _debugParams = request.getParameterValues(PARAMETER_DEBUG);
            _contentPath = contentPath;
            _mode = mode;
            // The attribute must be read before it is cleared below. Only this level sees content
            // handed in this way; nested levels start with no content.
            _content = request.getAttribute(CONTENT_ATTRIBUTE);
            // prevent inheritance
            request.setAttribute(CONTENT_ATTRIBUTE, null);
        }

        /**
         * The list of content, starting with the content being rendered.
         */
        public ContentId[] getContentPath()
            throws CMException
        {
            return _contentPath;
        }

        public String getMode()
            throws CMException
        {
            return _mode;
        }

        public OutputTemplate getOutputTemplate()
            throws CMException
        {
            return AbstractServletOutputTemplate.this;
        }

        /**
         * @return the content if it is a policy, the policy of the first content in the
         * path if no content is set, otherwise null.
         */
        public Policy getPolicy()
            throws CMException
        {
            // Content that is set but is not a Policy gives null here; there is no fallback to the
            // path.
            if (_content instanceof Policy)
            {
                return (Policy) _content;
            }
            else if (_content == null && _contentPath != null && _contentPath.length > 0)
            {
                return getCMServer().getPolicy(_contentPath[0]);
            }
            else
            {
                return null;
            }
        }

        /**
         * @return the content if set, otherwise the policy of the first content in the
         * path, or null.
         */
        public Object getContent()
            throws CMException
        {
            // Not cached, so each call with no content set fetches the policy again.
            if (_content == null && _contentPath != null && _contentPath.length > 0)
            {
                return getCMServer().getPolicy(_contentPath[0]);
            }

            return _content;
        }

        /**
         * The content path without its first element.
         */
        public ContentId[] getContentSubPath()
            throws CMException
        {
            // Computed once and cached. For example, a path of [A, B, C] gives [B, C], and a
            // one-element path gives an empty array. A null or empty path leaves this null.
            if (_contentSubPath == null && _contentPath != null && _contentPath.length > 0)
            {
                _contentSubPath = new ContentId[_contentPath.length - 1];
                System.arraycopy(_contentPath, 1, _contentSubPath, 0, _contentSubPath.length);
            }

            return _contentSubPath;
        }

        /**
         * Debug is only true if the debug permission is granted on the output template AND
         * the request contains a debug param for the current output template or content, or "all".
         */
        public boolean getDebugMode()
            throws CMException
        {
            if (_debugMode == null)
            {
                // The permission is checked only when debug parameters are present. It is checked
                // against the content id of the enclosing output template.
                if (_debugParams != null && _debugParams.length > 0 &&
                    getCMServer().checkPermission(
                        getContentUnwrapped().getContentId(), DEBUG_PERMISSION, true))
                {

                    Policy policy = getPolicy();

                    ContentId otId = getContentId().getContentId();

                    // Without a policy, the content id is UNDEFINED_CONTENTID, so only "all" or
                    // the template id can match.
                    ContentId cId = policy != null
                        ? getPolicy().getContentId().getContentId()
                        : ContentId.UNDEFINED_CONTENTID;


                    String otIdStr = otId.getContentIdString();
                    String cIdStr = cId.getContentIdString();

                    // A single matching parameter is enough; for example, debug=all enables debug
                    // at every rendering level.
                    for (int v = 0; v < _debugParams.length; v++)
                    {
                        String debugParam = _debugParams[v];
                        if (debugParam.equals("all") || debugParam.equals(cIdStr) ||
                            debugParam.equals(otIdStr))
                        {
                            // Both outcomes are cached in _debugMode, so the permission is checked
                            // at most once per context.
                            _debugMode = true;
                            return true;
                        }
                    }
                }

                _debugMode = Boolean.FALSE;
            }

            return _debugMode;
        }
    }
}
