/*
 * Edits the name of a toc entry's content and shows the name of the content it refers to. initSelf
 * creates the name field, and initValueFromPolicy and storeSelf move the name between that field
 * and the policy's content. preRender runs before localRender and asks the policy, which must be a
 * ReferenceMetaDataPolicy, for the referred id. It then loads that content for its name and id
 * string. localRender prints the 'refers to' block only when a name was found, and escapes both
 * values with escapeHtml.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.ReferenceMetaDataPolicy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Widget for editing the name of a toc entry policy.
 */
@SuppressWarnings("serial")
public class ODefaultTocEntryPolicyWidget extends OAbstractPolicyWidget
	implements Viewer, Editor
{
    protected static final String CLASS = ODefaultTocEntryPolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);
 
    private OTextInput nameField;
    /**
     * preRender sets the id string before the name, so once a name is present an id string has
     * been assigned too.
     */
    private String referredName;
    private String referredContentIdString;
    private ContentId referredContentId;
    
    @Override
	public void initSelf(OrchidContext oc) throws OrchidException
    {
        nameField = new OTextInput();
        addAndInitChild(oc, nameField);
        
		// Only handle editing in editor mode.
		if (getContentSession().getMode() != 2) {
			nameField.setEditable(false);
		}
    }
    
    protected ReferenceMetaDataPolicy getReferenceMetaDataPolicy() {
        try {
            return (ReferenceMetaDataPolicy)getPolicy();
        }
        catch (ClassCastException cce) {
            logger.logp(
                Level.WARNING, CLASS, "getReferenceMetaDataPolicy",
                "Wrong policy class, got " + getPolicy().getClass().getName() +
                " expected " + ReferenceMetaDataPolicy.class.getName(), cce);
            return null;
        }
    }
    
    @Override
	public void initValueFromPolicy() throws CMException
    {
        Policy thePolicy = getPolicy();
        
    	nameField.setText(thePolicy.getContent().getName());
    }

    @Override
	public void storeSelf() throws CMException
    {
        Policy thePolicy = getPolicy();
        
        thePolicy.getContent().setName(nameField.getText());
    }
    
    @Override
	public void preRender(OrchidContext oc) throws OrchidException {
        try {
            referredContentId = getReferenceMetaDataPolicy()
                .getReferredContentId();

            // With no referred id nothing is loaded, and these fields keep their earlier values.
            if (referredContentId != null) {
            	referredContentIdString = referredContentId.getContentIdString();
                ContentRead referredContent =
                	getContentSession().getPolicyCMServer().
                    getContent(referredContentId);
                referredName = referredContent.getName();
            }
        }
        catch (CMException cme) {
            // A failure while loading the referred content is reported through handleError, and
            // the name field still renders.
            handleError(cme, oc);
        }
    }

    @Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();
        
        device.println("<fieldset><h2>");
        // Labels here come from localised message keys.
        device.printLocalized("cm.label.Name");
        device.println("</h2>");
        nameField.render(oc);
        device.println("</fieldset>");
        
        if (referredName != null) {
            device.println("<fieldset><h2>");
            device.printLocalized("cm.label.RefersTo");
            device.print("</h2><span ");
            if (referredContentIdString != null) {
            	// The content id string becomes the span's title, and it is escaped because it
            	// sits in a single-quoted attribute.
            	device.print("title='" + escapeHtml(referredContentIdString));
            }
            device.println("'>");
            // The referred name is escaped as element text, so characters such as '<' show
            // literally.
            device.println(escapeHtml(referredName));
            device.println("</span></fieldset>");
        }
    }

    /**
     * Replaces the five HTML-special characters, making text fit for element content and quoted
     * attributes. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. The argument must not
     * be null.
     */
    private static String escapeHtml(String text)
    {
        // The builder starts with the input length as its capacity; each replaced character makes
        // the output longer, for example '&' alone becomes five characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
