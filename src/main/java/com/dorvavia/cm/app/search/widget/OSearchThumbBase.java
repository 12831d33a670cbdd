/*
 * Abstract base for a draggable search-hit thumbnail that opens the content's view on click and
 * offers a copy button. initSelf builds view event data for the policy's content id and encodes it
 * to JavaScript once. The final localRender writes the container with that click handler, the copy
 * button and the content and template ids as attributes, then hands inner markup to renderThumb.
 * Subclasses supply width, CSS class and inner content, and may reuse linkEventData.
 */
package com.dorvavia.cm.app.search.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Base implementation for the larger, search specific, thumbnails.
 */
@PublicApi
public abstract class OSearchThumbBase extends OAbstractPolicyWidget implements Viewer, Editor {
    private static final long serialVersionUID = -1233391045691863301L;
    private static final String IMG_BUTTON_SRC = "images/icons/copy.png";

    /**
     * Set in initSelf and protected, so subclasses can attach the same view event to their own
     * links.
     */
    protected EventData linkEventData;

    private EventDataCodec.EncodeResult encodedJs;

    protected abstract int getWidth();

    protected abstract String getCSSClass();

    protected abstract void renderThumb(OrchidContext oc) throws IOException, OrchidException;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        linkEventData = Actions.getViewEventData(getPolicy().getContentId().getContentId());
        // Encoded once per initialization and reused on each render.
        encodedJs = EventDataCodec.encodeJS(linkEventData);
    }

    @Override
    public final void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        // The click stops event propagation, so enclosing elements don't also react; width is
        // given in pixels by getWidth.
        device.println("<div class='draggable customThumbContainer customThumbSearchHit " + getCSSClass() + "' style='width:" +
                getWidth() + "px; height: 100%' " + renderDorvaviaAttributes() + "  onClick='javascript:" +
                encodedJs.getJSC() + "; $.Event(event).stopPropagation();' " + ResourceDataDragRenderer.renderOnDragStart(oc, getPolicy()) + ">");

        // The clip is encoded afresh on each render, and stopping propagation keeps a copy click
        // from also running the container's view action.
        device.print("<a class='copy_button' onClick='" + copyOnClickAction(oc) + " $.Event(event).stopPropagation();' href='#'>");
        device.print("<img src='" + IMG_BUTTON_SRC + "'/>");
        device.print("</a>");

        renderThumb(oc);

        device.println("</div>");
    }

    private String renderDorvaviaAttributes() {
        try {
            // Reads both the content's id and its input template's id; a CMException from either
            // drops both attributes.
            return " dorvavia:contentid='" + getPolicy().getContentId().getContentId().getContentIdString() + "'" +
                    " dorvavia:inputtemplateid='"+ getPolicy().getInputTemplate().getContentId().getContentId().getContentIdString() + "'";
        } catch (CMException e) {
            // If the ids cannot be read, the thumb is rendered without the dorvavia attributes.
            return "";
        }
    }

    private String copyOnClickAction(OrchidContext oc) throws OrchidException {
        try {
            String encodedClip = JSClipEncoder.getDefaultEncoder().encodeClip(UIUtil.getResourceData(oc, getPolicy()));
            return "JSClipboard.copyEncodedClip(\"" + encodedClip + "\");";
        } catch (CMException e) {
            // CMException is wrapped so render callers only deal with OrchidException.
            throw new OrchidException(e);
        }
    }
}
