/*
 * Renders one search hit as a table row: an icon and a link that opens the content, the localized
 * type name, the publishing date, the last modified date and a copy-to-clipboard button. The row
 * carries content id and input template id attributes plus a drag-start handler. initSelf creates
 * the transformer that localizeType needs, so it must run before localRender. CMException from
 * content lookups is wrapped in OrchidException, except in the attribute rendering, where it
 * yields an empty string.
 */
package com.dorvavia.cm.app.search.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.PublishingDateTime;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.search.ContentIdFacetValueTransformer;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.widget.OFrameEventLink;

import java.io.IOException;
import java.util.Date;

public class OSearchListItem extends OAbstractPolicyWidget implements Viewer, Editor {

    private static final String IMG_BUTTON_SRC = "images/icons/copy.png";
    private static final long serialVersionUID = 1L;

    private ContentIdFacetValueTransformer transformer;
    /**
     * Static, so the format resolved for the first item rendered is reused by every later
     * instance.
     */
    private static ThreadLocalDateFormat dateFormatter;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        transformer = new ContentIdFacetValueTransformer(
                getContentSession().getPolicyCMServer(), oc.getMessageBundle());
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        Policy policy = getPolicy();
        // A new link is created and added as a child on each render.
        OFrameEventLink openLink = new OFrameEventLink();

        addAndInitChild(oc, openLink);

        try {
            // An empty or blank name falls back to the content id string.
            String name = createTitle(policy.getContent().getName(), policy.getContentId().getContentId());
            openLink.setLabel(name);
            openLink.setEventData(Actions.getViewEventData(policy.getContentId().getContentId()));

            // The draggable class and the attributes make the row a drag source carrying the
            // content and template ids.
            device.println("<tr class='draggable' "+renderDorvaviaAttributes(oc)+">");

            // Name

            device.println("<td class='name'>");
            
            device.print("<img class='icon' src='" + UIUtil.getIconSrc(policy, oc) + "'/>");
            openLink.render(oc);

            device.println("</td>");

            // Resource type

            device.println("<td class='type'>" + localizeType(oc, policy.getInputTemplate().getName()) + "</td>");

            // Publishing date

            device.println("<td class='publish_date'>" + localizeDate(oc, getPublishingDate(policy)) + "</td>");

            // Modified date

            device.println("<td class='modified_date'>" +
                    localizeDate(oc, policy.getContent().getVersionInfo().getVersionCommitDate()) + "</td>");

            // Copy to clipboard

            device.print("<td class='copy'><a class='copy_button' onClick='" + copyOnClickAction(oc) + 
                         " $.Event(event).stopPropagation();' href='#'>");
            // The anchor opened above runs the clipboard script and then stops the click's
            // propagation, so clicking the copy button does not also act on the row.
            device.print("<img src='" + IMG_BUTTON_SRC + "'/></a></td>");

            device.println("</tr>");
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    /**
     * If any id lookup throws CMException, the row is rendered without these attributes.
     */
    private String renderDorvaviaAttributes(OrchidContext oc) {
    	try {
			return " dorvavia:contentid='" 
			+ getPolicy().getContentId().getContentId().getContentIdString()
			+ "' dorvavia:inputtemplateid='" 
			+ getPolicy().getInputTemplate().getContentId().getContentId().getContentIdString()
			+ "' " + ResourceDataDragRenderer.renderOnDragStart(oc, getPolicy());
		} catch (CMException e) {
			return "";
		}
	}

	private String localizeDate(OrchidContext oc, Date date) {
        return getDateFormat(oc).format(date);
    }

    /**
     * Maps the input template name to a display name through the transformer built in initSelf.
     */
    private String localizeType(OrchidContext oc, String type) throws CMException {
        return transformer.transform(type);
    }

    /**
     * Uses the policy's own publishing time if it implements PublishingDateTime, otherwise the
     * content creation time; both are epoch milliseconds.
     */
    private Date getPublishingDate(Policy policy) {
        if (policy instanceof PublishingDateTime) {
            return new Date(((PublishingDateTime) policy).getPublishingDateTime());
        } else {
            return new Date(policy.getContent().getContentCreationTime());
        }
    }
    
    /**
     * Resolves the system date format through DateFormatFactory once and caches it in the static
     * field.
     */
    private ThreadLocalDateFormat getDateFormat(OrchidContext oc) {
        if (dateFormatter == null) {
            PolicyCMServer cmServer = getContentSession().getPolicyCMServer();
            DateFormatFactory dateFormatFactory = new DateFormatFactory(cmServer);
            dateFormatter = dateFormatFactory.getSystemDateFormat(oc);
        }
        
        return dateFormatter;
    }

    /**
     * Null or whitespace-only titles such as "  " return the content id string instead.
     */
    private String createTitle(String originalTitle, ContentId contentId) {
        if ((originalTitle == null) || (originalTitle.trim().length() == 0)) {
            return contentId.getContentIdString();
        } else {
            return originalTitle;
        }
    }

    /**
     * Encodes the policy's resource data with the default clip encoder and embeds it in double
     * quotes, because the onClick attribute around it uses single quotes.
     */
    private String copyOnClickAction(OrchidContext oc) throws OrchidException {
        try {
            JSClipEncoder encoder = JSClipEncoder.getDefaultEncoder();
            String encodedClip = encoder.encodeClip(UIUtil.getResourceData(oc, getPolicy()));

            return "JSClipboard.copyEncodedClip(\"" + encodedClip + "\");";
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

}
