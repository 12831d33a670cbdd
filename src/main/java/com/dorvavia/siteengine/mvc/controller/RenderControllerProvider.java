/*
 * Creates one render controller by class name through its no-argument constructor. It falls back
 * to RenderControllerVoid, so getController never returns null.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.mvc.RenderController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RenderControllerProvider {
	private static final Logger logger = LogUtil.getLog(RenderControllerProvider.class);
	
	private RenderController renderController;
	
	public RenderControllerProvider(String className) {
		// A null name skips loading. Each caught failure is logged and leaves renderController
		// null, which the fallback below fills.
		if (className != null) {
			try {
				Class renderControllerClass = Class.forName(className);
				renderController = (RenderController) renderControllerClass.newInstance();
			} catch (ClassNotFoundException e) {
				logger.log(Level.WARNING, "Warning! Controller " + className + " not found. Make sure it is available in class path when deploying.");
			} catch (InstantiationException e) {
				logger.log(Level.WARNING, "Unable to instaniate controller " + className + ". Make sure it can be instatiated before deploying.", e);
			} catch (IllegalAccessException e) {
				logger.log(Level.WARNING, "Unable to instaniate controller " + className + ". Make sure it can be instatiated before deploying.", e);
			} catch (ClassCastException e)
			{
				logger.log(Level.WARNING, "Controller " + className + " does not have correct class. ", e);
			}
		}

		if (renderController == null) {
			renderController = new RenderControllerVoid();
		}
	}

	public RenderController getController() {
		return renderController;
	}
	

}
