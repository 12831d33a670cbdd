/*
 * Shows the content's name in a text input, editable only in mode 2. initValueFromPolicy copies
 * the name from the policy's content into the field and storeSelf copies the field's text back, so
 * initSelf must have created the field before either runs.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;

import java.io.IOException;

/**
 * Simple default Orchid widget for editing the name of a content.
 */
public class ODefaultContentPolicyWidget extends OAbstractPolicyWidget
	implements Editor, Viewer
{
    private OTextInput nameField;    
    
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
        
        // The text is written unchanged as the content's name, including an empty string.
        thePolicy.getContent().setName(nameField.getText());
    }

    @Override
	public void releaseSelf()
    {
        nameField = null;
    }

    @Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();
        
        // The heading is a fixed English 'Name' rather than a localised label, and the fieldset
        // has no class.
        device.println("<fieldset><h2>");
        device.println("Name");
        device.println("</h2>");
        nameField.render(oc);
        device.println("</fieldset>");
    }
}
