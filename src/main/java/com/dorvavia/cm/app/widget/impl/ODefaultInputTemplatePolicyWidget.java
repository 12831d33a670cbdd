/*
 * Shows an input template's name, its output templates grouped by mode, its policy class name, and
 * its viewer and editor ids under the 'orchid' key. initSelf creates the fields and builds one
 * OutputTemplateModeInfo per available mode, each holding one link per output template.
 * initValueFromPolicy fills the fields from the policy, storeSelf writes them back, and
 * localRender prints them in fieldsets. The policy must implement InputTemplate; otherwise
 * getPolicyAsInputTemplate logs a warning and returns null.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OTextOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a default widget which shows information about its content
 * and lets the user change that information when in editor mode.
 */
@SuppressWarnings("serial")
public class ODefaultInputTemplatePolicyWidget extends OAbstractPolicyWidget
	implements Editor, Viewer
{
    protected static final String CLASS = ODefaultInputTemplatePolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    private OTextInput nameField;
    private OTextOutput policyClassNameField;
    private OTextOutput viewerIdField;
    private OTextOutput editorIdField;
    /** List of {@link OutputTemplateModeInfo}. */
    private List/*<OutputTemplateModeInfo>*/ outputTemplateLinks;
    
    @SuppressWarnings("unchecked")
	@Override
	public void initSelf(OrchidContext oc) throws OrchidException
    {
        nameField = new OTextInput();
        policyClassNameField = new OTextOutput();
        viewerIdField = new OTextOutput();
        editorIdField = new OTextOutput();
        addAndInitChild(oc, nameField);
        addAndInitChild(oc, policyClassNameField);
        addAndInitChild(oc, viewerIdField);
        addAndInitChild(oc, editorIdField);
        
		// Only allow editing in editor mode.
		if (getContentSession().getMode() != 2) {
			nameField.setEditable(false);
		}
		
		// Init list of output templates for each supported output template
		// mode.
		outputTemplateLinks = new ArrayList();
		// If a CMException is thrown part way, the modes already added stay in the list. Rendering
		// then shows those modes and omits the rest, and the failure is only logged.
		try {
			String[] modes =
				getPolicyAsInputTemplate().getAvailableOutputTemplateModes();

			PolicyCMServer cmServer = getPolicy().getCMServer();

			// For each mode, every referred content id in its output-template list is loaded as a
			// ContentPolicy to get its display name. Each link is added as a child, so it is
			// initialised along with this widget.
			for (int i = 0; i < modes.length; i++) {
				ContentListRead outputTemplates =
					getPolicyAsInputTemplate().getOutputTemplates(modes[i]);

				// A new list for each mode, so each OutputTemplateModeInfo holds only its own
				// links.
				List links = new ArrayList();

				for (int j = 0; j < outputTemplates.size(); j++) {
					ContentId outputTemplateId = 
						outputTemplates.getEntry(j).getReferredContentId();
					ContentPolicy outputTemplate =
						(ContentPolicy) cmServer.getPolicy(outputTemplateId);

					OContentIdLink link = new OContentIdLink();
					link.setContentId(outputTemplateId);
					link.setLabel(outputTemplate.getName());

					addAndInitChild(oc, link);
					
					links.add(link);
				}

				// Modes keep the order returned by getAvailableOutputTemplateModes, and
				// localRender prints them in that order.
				outputTemplateLinks.add(new OutputTemplateModeInfo(modes[i], links));
			}
		} catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "getPolicyAsInputTemplate",
					"Failed getting output templates.", e);
		}
    }
    
    protected InputTemplate getPolicyAsInputTemplate() {
        try {
            return (InputTemplate)getPolicy();
        }
        catch (ClassCastException cce) {
            logger.logp(
                Level.WARNING, CLASS, "getPolicyAsInputTemplate",
                "Wrong policy class, got " + getPolicy().getClass().getName() +
                " expected " + InputTemplate.class.getName(), cce);
            return null;
        }
    }
    
    @Override
	public void initValueFromPolicy() throws CMException
    {
        InputTemplate thePolicy = getPolicyAsInputTemplate();
        
    	nameField.setText(thePolicy.getName());
    	policyClassNameField.setText(thePolicy.getPolicyClassName());
    	
    	// A missing id is shown as an empty string, which storeSelf turns back into null, so an
    	// unset viewer or editor id stays unset after a store.
    	ContentId id = thePolicy.getViewerId("orchid");
    	viewerIdField.setText(id != null ? id.getContentIdString() : "");
    	
    	id = thePolicy.getEditorId("orchid");
    	editorIdField.setText(id != null ? id.getContentIdString() : "");
    }

	/**
	 * Pairs an output template mode with the OContentIdLink children built for it in initSelf.
	 * localRender reads both to print one heading and one list per mode.
	 */
	private class OutputTemplateModeInfo {
		private String mode;
		private List/*<OContentIdLink>*/ outputTemplateLinks;

		public OutputTemplateModeInfo(String mode,
				List/*<OContentIdLink>*/ outputTemplateLinks) {
			this.mode = mode;
			this.outputTemplateLinks = outputTemplateLinks;
		}

		public String getMode() {
			return mode;
		}

		public void setMode(String mode) {
			this.mode = mode;
		}

		public List/*<OContentIdLink>*/ getOutputTemplateLinks() {
			return outputTemplateLinks;
		}

		public void setOutputTemplateLinks(List/*<OContentIdLink>*/
				outputTemplateLinks) {
			this.outputTemplateLinks = outputTemplateLinks;
		}
	}

    @Override
	public void storeSelf() throws CMException
    {
        InputTemplate thePolicy = getPolicyAsInputTemplate();
        
        thePolicy.setName(nameField.getText());
    	// The policy class name, viewer id and editor id are read from output fields, so the
    	// values written back are the ones initValueFromPolicy set.
    	thePolicy.setPolicyClassName(policyClassNameField.getText());
    	
    	// Non-empty text is parsed with ContentIdFactory, and null or empty text clears the id.
    	// For example, text '' sets the orchid viewer id to null.
    	String text = viewerIdField.getText();
    	thePolicy.setViewerId("orchid", 
    			text != null && text.length() > 0 ?
    					ContentIdFactory.createContentId(text) :
    						null);
    	
    	text = editorIdField.getText();
    	thePolicy.setEditorId("orchid", 
    			text != null && text.length() > 0 ?
    					ContentIdFactory.createContentId(text) :
    						null);
    }

    @Override
	public void releaseSelf()
    {
    	super.releaseSelf();
        nameField = null;
        policyClassNameField = null;
        viewerIdField = null;
        editorIdField = null;
    }

    @SuppressWarnings("unchecked")
	@Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();
        
        // Fieldsets are printed in a fixed order: name, output templates, policy class name,
        // viewer id, editor id.
        device.println("<fieldset class='field'><h2>");
        device.println("Name");
        device.println("</h2>");
        nameField.render(oc);
        device.println("</fieldset>");
        
        device.println("<fieldset class='field'>");
        
		// Each mode becomes an h2 with the mode string, followed by a ul with one li per output
		// template. A mode with no templates prints an empty list.
		Iterator modes = outputTemplateLinks.iterator();
		while (modes.hasNext()) {
			OutputTemplateModeInfo mode = (OutputTemplateModeInfo)
			modes.next();
			device.println("<h2>Output templates, mode: " +
					mode.getMode() + "</h2>");

			device.println("<ul>");
			
			Iterator outputTemplates = mode.getOutputTemplateLinks().iterator();
			while (outputTemplates.hasNext()) {
				OContentIdLink link = (OContentIdLink)
				outputTemplates.next();
				device.println("<li>");
				link.render(oc);
				device.println("</li>");
			}

			device.println("</ul>");
		}

		device.println("</fieldset>");
        
        device.println("<fieldset class='field'><h2>");
        device.println("Policy class name");
        device.println("</h2>");
        policyClassNameField.render(oc);
        device.println("</fieldset>");
        
        device.println("<fieldset class='field'><h2>");
        device.println("Viewer Id");
        device.println("</h2>");
        viewerIdField.render(oc);
        device.println("</fieldset>");
        
        device.println("<fieldset class='field'><h2>");
        device.println("Editor Id");
        device.println("</h2>");
        editorIdField.render(oc);
        device.println("</fieldset>");
    }
}
