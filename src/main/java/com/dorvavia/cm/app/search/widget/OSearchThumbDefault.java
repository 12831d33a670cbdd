/*
 * Default search-hit thumbnail, 150 px wide, showing the content's icon, a name link that fires
 * the base's view event, and the input template name below in italics. initSelf builds these
 * children and looks up the template name once; renderThumb only writes them out.
 */
package com.dorvavia.cm.app.search.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.widget.OContentIcon;
import com.dorvavia.cm.app.search.ContentIdFacetValueTransformer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Default implementation of the search hit thumbnail.
 */
@PublicApi
public class OSearchThumbDefault extends OSearchThumbBase {
    private static final long serialVersionUID = -5762772462402935474L;
    
    private OFrameEventLink nameLink;
    private OContentIcon icon;
    private String inputTemplateName;

    @Override
    protected int getWidth() {
        return 150;
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The base initializes first, so linkEventData is set before the name link uses it.
        super.initSelf(oc);

        try {
            Policy policy = getPolicy();

            nameLink = new OFrameEventLink();
            addAndInitChild(oc, nameLink);
            nameLink.setLabel(createTitle(policy.getContent().getName(), policy.getContentId().getContentId()));
            nameLink.setEventData(linkEventData);

            icon = new OContentIcon();
            // The icon gets its content before it is added and initialized as a child.
            icon.initContent(policy, getContentSession().getPolicyCMServer());
            addAndInitChild(oc,icon);

            ContentIdFacetValueTransformer transformer = new ContentIdFacetValueTransformer(getPolicy().getCMServer(), oc.getMessageBundle());
            // The template name is turned into display text once at init, with the context's
            // message bundle passed to the transformer.
            inputTemplateName = transformer.transform(getPolicy().getInputTemplate().getName());
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    @Override
    protected void renderThumb(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.println("<h2>");

        device.println("<div style='float:left; margin-right: 2px;'>");
        icon.render(oc);
        device.println("</div>");

        nameLink.render(oc);
        device.println("</h2>");
        device.println("<div style='font-style:italic; margin-top: 5px;'>");
        // Printed as returned by the transformer, with no escaping here.
        device.println(inputTemplateName);
        device.println("</div>");
    }

    private String createTitle(String originalTitle, ContentId contentId) {

        // A null or blank name such as "  " falls back to the content id string.
        return originalTitle != null && originalTitle.trim().length() != 0 ? originalTitle : contentId.getContentIdString();
    }

    @Override
    protected String getCSSClass() {
        return "customSearchDefault";
    }
}
