package com.dorvavia.orchid.js.client.clipboard;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * 
 * Clip factory gives access to the Clip class. Create new clips by calling
 * the newClip() method.
 * 
 * A clip is a wrapper for a stringMap {field: value}.
 * 
 * To access the clip factory, use JSClipFactory.getInstance().
 *
 */
@PublicApi
public abstract class JSClipFactory {
	
	/**
	 * Create an empty JSClip.
    */
   public JSClip newClip() { return null; } 	   	
	
   /**
    * Use a multi clip to store several clip objects as the clipboard content.
    * 
    */
   public JSMultiClip newMultiClip() { return null; } 	   	
	
    /**
     * This uses the same (contentId, name, iconSrc) order as JSClipboard.copyContentRef and
     * JSContentSelectWidget.setValue. Keep them in step.
     */
    public JSClip newContentRefClip(String contentId, String name, String iconSrc) { return null; } 		
   
   public JSClip newSimpleClip(String field, String value) { return null; } 
   
    /**
     * Use this to create a JSClip from an encoded string.
     */
    public JSClip decodeClip(String encodedClip) { return null; } 

    /**
     * create() is package-private, so only code in this package can call it. getInstance is the
     * public way in.
     */
    static void create() { }
    
    public static JSClipFactory getInstance() { return null; } 

}
