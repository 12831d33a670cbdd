package com.dorvavia.orchid.js.client.clipboard;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * A clip is a named dictionary of strings and is used as clipboard contents. Clips
 * are created via JSClipFactory.newClip(). Only JSClips are stored on the clipboard.
 * 
 * A clip is a multi clip if clip.isMultiClip === true.
 *
 */
@PublicApi
@SuppressWarnings("unchecked")
public abstract class JSClip {
	//Map<String fieldName, String value>
	Map items;
	
	/**
	 * The constructor is package-private, so code outside this package cannot subclass JSClip and
	 * gets clips from JSClipFactory instead.
	 */
	JSClip() { } 
	
	public void setValue(String field, String value) { } 
	
	public String getValue(String field) { return null; } 
	
	public String[] getFields() { return null; }

	/**
	 * The argument order of setValue(field, value) is also used by JSClipFactory.newSimpleClip and
	 * JSClipboard.copy.
	 */
	public boolean hasField(String field) { return false; } 
	
	/**
	 * JSMultiClip overrides encode and decode, so call them on the clip itself rather than
	 * assuming one encoded format.
	 */
	public String encode() { return null; } 
			
	public void decode(String encodedClip) { } 

	@Override
	public String toString() { return null;}  
	
	public String toFriendlyString() { return null;}
	
	
}
