/*
 * Edits a skin choice held by a SkinSelectPolicy through an OSkinSelector child.
 * initValueFromPolicy copies the stored skin name into the selector. storeSelf writes the selected
 * name back, applies it through the selector and queues an UPDATE_ALL command on the session's
 * view state. The selector is enabled only in content session mode 2.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.orchid.widget.impl.OSkinSelector;
import com.dorvavia.cm.app.policy.impl.SkinSelectPolicy;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Widget for selecting a skin; storing the choice also adds an
 * update command to the view state
 */
public class OSkinSelectPolicyWidget extends OFieldPolicyWidget implements
		Editor, Viewer {

	protected static final String CLASS = OSkinSelectPolicyWidget.class
			.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	protected OSkinSelector skinSelect;

	public void initSelf(OrchidContext oc) throws OrchidException {


		skinSelect = new OSkinSelector();
		addAndInitChild(oc, skinSelect);
		
		// The enabled state is set once here, from the session mode at init time.
		if (getContentSession().getMode() == 2) {
			skinSelect.getSkinSelect().setEnabled(true);
		} else {
			skinSelect.getSkinSelect().setEnabled(false);
		}
	}

	/**
	 * Returns null, after logging the actual and expected policy classes, when the policy is not a
	 * SkinSelectPolicy.
	 */
	protected SkinSelectPolicy getSkinSelectPolicy() {
		try {
			return (SkinSelectPolicy) getPolicy();
		} catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getSkinSelectPolicy",
					"Wrong policy class, got "
							+ getPolicy().getClass().getName() + " expected "
							+ SkinSelectPolicy.class.getName(), cce);
			return null;
		}
	}

	/**
	 * Copies values from the policy to the ui widgets.
	 * 
	 * @throws CMException
	 */
	public void initValueFromPolicy() throws CMException {

		String skinName = getSkinSelectPolicy().getSkinName();
		// A null skin name leaves the selector's current selection untouched.
		if (skinName != null) {
            skinSelect.setSelectedSkinName(skinName);
		}
	}

	/**
	 * Copies values from the ui widgets to the policy.
	 * 
	 * @throws CMException
	 */
	public void storeSelf() throws CMException {

	    getSkinSelectPolicy().setSkinName(skinSelect.getSelectedSkinName());

	    skinSelect.updateSkinName();	    
	    
	    // The UPDATE_ALL command is queued only after the policy and selector are updated; the
	    // cast needs the content session to be a ContentSessionImpl.
	    ActionData ad = ActionDataUtil.createActionData("UPDATE_ALL");
	    ((ContentSessionImpl)getContentSession()).getViewState().addCommand(ad);
	}

}
