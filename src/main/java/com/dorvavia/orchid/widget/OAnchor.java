/*
 * A link widget that prints an anchor when enabled and a plain span holding the label when
 * disabled. All values come from its own setters, and localRender reads them in a single pass. The
 * enabled branch prints the label unchanged. In the disabled branch, htmlEncode and
 * htmlEncodeNonASCII decide how the label is encoded.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class OAnchor extends OElementBase {
    protected static String CLASS = OAnchor.class.getName();


    private String href;
    /**
     * Explicit id. When it is null, localRender uses getCompoundId for both the id and the name
     * attributes.
     */
    private String id;
    private String label;
    private String target;
    private boolean enabled = true;
    private boolean htmlEncode = true;
    private boolean htmlEncodeNonASCII = false;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     *  If this is <code>true</code>, the widget will encode the label
     *  before rendering it in the disabled state. This will make it work
     *  as expected when the label contains chars like < and >.
     *
     *  Default is <code>true</code>
     */
    public void setHtmlEncode(boolean b) {
        this.htmlEncode = b;
    }

    public boolean getHtmlEncode() {
        return htmlEncode;
    }


    /**
     *  @see setHtmlEncode()
     */
    public void setHtmlEncodeNonASCII(boolean b) {
        this.htmlEncodeNonASCII = b;
    }

    public boolean getHtmlEncodeNonASCII() {
        return htmlEncodeNonASCII;
    }


    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Device device = oc.getDevice();

        if (isEnabled()) {
            device.print("<a ");

            // href, id/name and target are added in that order, href and target only when set,
            // before the inherited attributes string.
            if (getHref() != null) {
                device.print("href='" + getHref() + "' ");
            }

            // Example: setId("top") prints id='top' name='top'. Without it, both attributes carry
            // the compound id.
            if (this.id != null) {
                device.print("id='" + this.id + "' name='" + this.id + "' ");
            }
            else {
                device.print("id='" + getCompoundId() + "' name='" + getCompoundId() + "' ");
            }

            if (this.target != null) {
                device.print(" target='" + this.target + "' ");
            }

            device.print(getAttributesString());
            device.print(">");

            // The enabled branch prints the label unchanged, so any markup in it is emitted as
            // HTML.
            device.print(getLabel());

            device.println("</a>");
        }
        else {
            device.print("<span");

            if (getTitle() != null) {
                // Single quotes in the title become &#39; so the value cannot end the quoted
                // attribute early.
                device.print(" title='" + getTitle().replace("'", "&#39;") + "'");
            }

            device.print(">");

         	// CharConv receives htmlEncodeNonASCII as its second option. With htmlEncode off, the
         	// label is printed as given.
         	if (htmlEncode) {
         	   device.print(CharConv.getCharConv(false, htmlEncodeNonASCII, false).toHTML(this.label));
         	} else {
         			device.print(this.label);
         	}

            device.print("</span>");
        }
    }
}
