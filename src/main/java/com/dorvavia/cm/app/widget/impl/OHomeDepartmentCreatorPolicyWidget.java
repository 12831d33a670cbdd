/*
 * Shows and edits one boolean of a HomeDepartmentCreatorPolicy, whether it is a home department,
 * as a labelled checkbox. initValueFromPolicy copies the policy value into the checkbox and
 * storeSelf writes the checkbox state back, so initSelf must have created the checkbox before
 * either runs. preRender enables the checkbox only in content session mode 2 and disables it in
 * every other mode. It logs, rather than throws, any failure during that check.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.impl.HomeDepartmentCreatorPolicy;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OHomeDepartmentCreatorPolicyWidget extends OFieldPolicyWidget
	implements Viewer, Editor {

	private static String CLASS = OHomeDepartmentCreatorPolicyWidget.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

	private OCheckbox checkbox;

	public void initSelf(OrchidContext oc) throws OrchidException {
		checkbox = new OCheckbox();
		addAndInitChild(oc, checkbox);
	}

	/**
	 * When the policy has another type, logs the actual and expected class names and returns null
	 * instead of throwing the ClassCastException.
	 */
	protected HomeDepartmentCreatorPolicy getHomeDepartmentCreatorPolicy() {
        try {
            return (HomeDepartmentCreatorPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getHomeDepartmentCreatorPolicy", "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + HomeDepartmentCreatorPolicy.class.getName(), cce);
            return null;
        }
    }

	public void initValueFromPolicy() throws CMException {
        boolean isHomeDepartment = getHomeDepartmentCreatorPolicy().isHomeDepartment();
        checkbox.setChecked(isHomeDepartment);
	}

	/**
	 * Writes the current checkbox state, including an unchecked box as false, into the policy.
	 */
	public void storeSelf() throws CMException {
		getHomeDepartmentCreatorPolicy().setHomeDepartment(checkbox.isChecked());
	}
	
    public void preRender(OrchidContext oc) throws OrchidException {
        try {
            getHomeDepartmentCreatorPolicy();

            // The checkbox is only editable in mode 2 (edit mode)
            if (getContentSession().getMode() != 2) {
                checkbox.setEnabled(false);
            } else {
                checkbox.setEnabled(true);   
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "preRender", "Could not prepare rendering", e);
        }
    }

	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		Device device = oc.getDevice();
		// The label's for attribute points at the checkbox's compound id, so the localized text is
		// tied to that checkbox.
		device.print("<div><label for='" + checkbox.getCompoundId() + "'>");
		device.printLocalized("cm.field.HomeDepartmentCreator.isHomeDepartment");
		device.print("</label>");
		checkbox.render(oc);
		device.println("</div>");
	}
}
