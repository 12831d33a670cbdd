package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public abstract class SimpleMVCController extends AbstractServletOutputTemplate implements ServletOutputTemplate {
    private static final String CLASS = SimpleMVCController.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);

    public static final String ATTRIBUTE_NAME_MODEL = "model";

    /**
     * Returns the model of this MVC controller, i.e. the objects that knows about content and other derived
     * properties necessary to actually build the output.
     *
     * @return The model of this MVC controller stored as a map.
     */
    protected abstract Map getModel(ContentId contentId, String mode, HttpServletRequest request) throws CMException;

    /**
     * Returns the view of this MVC controller.
     */
    protected abstract String getView(ContentId contentId, String mode, HttpServletRequest request) throws CMException;

    /**
     * Returned as the renderInternal result once the view has been included.
     */
    protected abstract long getCacheTime(ContentId contentId, String mode, HttpServletRequest request) throws CMException;

    @Override
    public long renderInternal(ContentId contentId, String mode, HttpServletRequest request, HttpServletResponse response) throws CMException, IOException, ServletException {
        // Saved so that nested controllers in the same request get their caller's model back when
        // the finally block runs.
        Object oldModel = request.getAttribute(ATTRIBUTE_NAME_MODEL);

        try {
            Map newModel = getModel(contentId, mode, request);

            // Set before getView so the model is already visible to the included view.
            request.setAttribute(ATTRIBUTE_NAME_MODEL, newModel);

            String view = getView(contentId, mode, request);

            // A blank view returns -48, and the finally block still restores the previous model.
            if (view == null || view.trim().length() == 0) {
                LOG.warning("View null for:" + getContentId() + " model:" + newModel);
                return -48L;
            }

            RequestDispatcher rd = request.getRequestDispatcher(view);

            // the response is now up to the view mapped from the controller.
            rd.include(request, response);

            // the implementation that hooks this in with the CM server must manage caching.
            return getCacheTime(contentId, mode, request);
        } finally {
            // make sure we restore the original state of the model.
            request.setAttribute(ATTRIBUTE_NAME_MODEL, oldModel);
        }
    }
}
