/*
 * Picks the public render controller configured on an output template. It falls back to
 * RenderControllerVoid, so callers never get null.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.cm.app.policy.impl.SelectableFieldPolicy;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.mvc.RenderController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RenderControllerFromOutputTemplate {
	private static Logger logger = LogUtil.getLog(RenderControllerFromOutputTemplate.class);

	/**
	 * Get controller. Can never return a null value. It might return
	 * RenderControllerVoid, however.
	 * 
	 * @param outputTemplate 
	 */
	public RenderController getPublicController(OutputTemplate outputTemplate) {
		
		RenderController controller;
		
		try {
		   
			OutputTemplate ot = outputTemplate;
			// The template must also be a Policy whose "output" child has a "controller" child of
			// type SelectableFieldPolicy. A failed cast or a missing child ends in the catch
			// below.
			Policy latestPolicy = (Policy)ot ;
			SelectableFieldPolicy selectableFieldPolicy =
			        (SelectableFieldPolicy) latestPolicy.getChildPolicy("output").
			            getChildPolicy("controller");
			
			Object controllerObject =
			    selectableFieldPolicy.getSelectedSubField();
			
			// A selected value of another type, or null, also yields the void controller, with no
			// log entry.
			if (controllerObject instanceof RenderController) {
				// Controller is a RenderController
				controller = (RenderController) controllerObject;
			} else {
				controller = new RenderControllerVoid();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while getting public controller", e);
			controller = new RenderControllerVoid();
		} 
	
		return controller;
	}
}
