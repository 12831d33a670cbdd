package com.dorvavia.orchid.js.client.jasmine;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 *
 * A superclass widget.
 * 
 * Widgets are added and initialized through Jasmine.addAndInitWidget().
 *  
 */
@PublicApi
public abstract class JSWidget {

	protected String widgetId;
	protected String friendlyName;
	protected String frameName;
	protected String copyWidgetId;
	protected String pasteWidgetId;
	protected Object/*Map<String(key), String(value)>*/[] initParams;
	
	/**
	 * The order here is (widgetId, frameName, ...). Jasmine.addAndInitWidget takes (frameName,
	 * widgetId, ...), so do not pass arguments straight across between them.
	 */
	public void init(String widgetId, String frameName, String friendlyName, String copyWidgetId, String pasteWidgetId, Object/*Map<String(key), String(value)>*/[] initParams) { }
	
    /**
     * Every subclass that is not itself abstract must implement all six abstract methods below.
     */
    public abstract void initSelf();
	
	public abstract boolean isEmpty();
	
	/**
	 * Returns the content of the widget as a clip.
	 */
	public abstract JSClip copy();
	
	/**
	 * Updates the widget contents with the clip.
	 * 
	 * @param clip
	 */
	public abstract void paste(JSClip clip);
	
	/**
	 * Returns whether the clip can be pasted into this widget.
	 * @param clip
	 */
	public abstract boolean validateClip(JSClip clip);

	/**
	 * Called when the clipboard contents change.
	 */
	public abstract void clipEvent(JSClip clip);
	
	/**
	 * Each active flag pairs with its activate and inactivate methods below, one pair for copy and
	 * one for paste.
	 */
	public boolean isCopyActive() { return false; }

	public boolean isPasteActive() { return false; }
	
	public void activatePaste() { } 	
	
	public void inactivatePaste() { } 	
	
	public void activateCopy() { } 	
	
	public void inactivateCopy() { } 	

}
