package com.dorvavia.orchid.js.client.clipboard;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Singleton access to the clipboard.
 * 
 * You access the latest stored clip (single or multiple clip) by calling getLatestClip().
 * 
 *
 */
@PublicApi
public abstract class JSClipboard {
	
	/**
	 * getInstance is package-private. Code outside the package reaches the clipboard through the
	 * public static copy methods below.
	 */
	static JSClipboard getInstance() { return null; } 
	
	JSClip[] clips;
	
	JSClipboard() { } 

	/**
	 * Adds a clip to the clipboard.
	 */
	public void addClip(JSClip clip) { }

	/**
	 * Gets the JSClip stored last onto the clipboard. The returned JSClip
	 * can be of type JSMultiClip.
	 */
	public JSClip getLatestClip() { return null; } 
	
	/**
	 * This is static but not final, so any class in the package can change the limit at runtime.
	 */
	static int MAX_CLIPS = 4;
	
	public int getClipCount() { return 0; }
	public JSClip getClip(int index) { return null; }
	
	/**
	 * These take (widgetId, frameName), which is the reverse of the (frameName, widgetId) order in
	 * Jasmine.addAndInitWidget.
	 */
	public void copyFromWidget(String widgetId, String frameName) { }

	/**
	 * Run before an update, to validate the clip.
	 */
	public void validateAndUpdate(JSClip clip) { }
	
	public void pasteToWidget(String widgetId, String frameName) { }

	/**
	 * The (fieldName, value) order matches JSClipFactory.newSimpleClip.
	 */
	public static void copy(String fieldName, String value) { }
	
	public static void copyContentRef(String contentId, String name, String iconSrc) { }

	public static void copyEncodedClip(String encodedClip) { }
	
}
