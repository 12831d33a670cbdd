package com.dorvavia.orchid.js.client.jasmine;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * 
 * Public access to finding already joined widgets.
 *
 */
@PublicApi
public abstract class Jasmine {
	
	/**
	 * Frames may hold widgets with the same name. The overloads that take frameName limit the
	 * lookup to that one frame.
	 */
	public static JSWidget findWidgetById(String widgetId) { return null; } 
	
	public static JSWidget findWidgetById(String widgetId, String frameName) { return null; } 

	public static JSWidget findWidgetByName(String friendlyName) { return null; }

	public static JSWidget findWidgetByName(String friendlyName, String frameName) { return null; }

	/**
	 * The order here is (frameName, widgetId). JSWidget.init and the JSClipboard widget methods
	 * put widgetId first.
	 */
	public static void addAndInitWidget(JSWidget jsWidget, String frameName, String widgetId, String friendlyName, String copyWidgetId, String pasteWidgetId, Object/*Map<String(key), String(value)>*/[] initParams) { }
	
	/**
	 * Creates a new frame.
	 */
	public static void createFrame(String frameName) { }
	
	/**
	 * Use this to get the JSFrame for the frameName.
	 */
	public static JSFrame getFrame(String frameName) { return null; }

	/**
	 * Use this to get all known frames.
	 * 
	 */
	public static JSFrame[] getFrames() { return null; }
	
	/**
	 * Every member is static and the constructor is package-private, so there are no instances
	 * outside this package.
	 */
	Jasmine() { }


}
