/*
 * Shows localization details for the policy's content by wrapping a single OLocalizationInfo child
 * and rendering it.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.OLocalizationInfo;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;

public class OLocalizationInfoPolicyWidget extends OComplexFieldPolicyWidget implements Viewer, Editor {
	private OLocalizationInfo localizationInfo;
	
	/**
	 * The child is added and initialized first, then given the server and content id, and flagged
	 * as needing an update so it loads its details.
	 */
	public void initSelf(OrchidContext oc) throws OrchidException {
		localizationInfo = new OLocalizationInfo();
		
		addAndInitChild(oc, localizationInfo);
		
		localizationInfo.setCMServer(getContentSession().getPolicyCMServer());
		localizationInfo.setContentId(getPolicy().getContentId());
		localizationInfo.setUpdateNeeded(true);
	}
	
	public void localRender(OrchidContext oc) throws IOException, OrchidException {
	
		localizationInfo.render(oc);
	}

}
