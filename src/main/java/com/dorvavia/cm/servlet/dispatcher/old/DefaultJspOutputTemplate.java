package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.servlet.dispatcher.AbstractServletOutputTemplate;
import com.dorvavia.cm.servlet.dispatcher.ServletOutputTemplate;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * An OutputTemplate that can be configured with a JSP file, associated with
 * the output template, that is rendered to perform the rendering.
 * <p>
 */
@PublicApi
public class DefaultJspOutputTemplate extends AbstractServletOutputTemplate
                                      implements ServletOutputTemplate {
    private final static String CLASS = DefaultJspOutputTemplate.class.getName();
    private final static Logger LOG = Logger.getLogger(CLASS);

    /** The name of the component in which the jsp render path is stored. */
    public static final String JSP_RENDER_COMPONENT = "jspRenderer";

    /** The name of the group where the component with the jsp render path is stored. */
    public static final String JSP_RENDER_GROUP = "otData";

    /**
     * @return 0 if everything is ok, -32 if there is no renderer JSP file
     *         configured
     */
    @Override
    protected long renderInternal(ContentId contentId, String displayMode,
                                  HttpServletRequest request, HttpServletResponse response)
    throws CMException, IOException, ServletException {
        // The default getJspRenderer ignores its arguments and reads the configured component. An
        // override can choose a JSP by content, display mode or request.
        String renderer = getJspRenderer(contentId, displayMode, request);

        // A null or whitespace-only renderer path dispatches nothing and yields -32.
        if (renderer != null && renderer.trim().length() != 0) {
            RequestDispatcher rd = request.getRequestDispatcher(renderer);        
            // Forward needs an uncommitted response. After output has been sent, the JSP can only
            // be included.
            if (!response.isCommitted()) {
                rd.forward(request, response);
            } else {
                rd.include(request, response);
            }
            
            return 0;
        }
        else {
            LOG.warning("Renderer null for:" + getContentId());
            // -32 is the documented return code for "no renderer JSP configured".
            return -32;
        }
    }

    public String getJspRenderer(ContentId contentId, String displayMode,
                                 HttpServletRequest request) throws CMException {
        return getComponent(JSP_RENDER_GROUP, JSP_RENDER_COMPONENT);
    }

    /**
     * Stores the path in the otData/jspRenderer component, the one renderInternal reads.
     */
    public void setJspRenderer(String jspRenderer) throws CMException {
        setComponent(JSP_RENDER_GROUP, JSP_RENDER_COMPONENT, jspRenderer);
    }


}
