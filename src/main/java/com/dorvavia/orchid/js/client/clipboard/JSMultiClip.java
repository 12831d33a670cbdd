package com.dorvavia.orchid.js.client.clipboard;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * 
 * JSMultiClip holds several clips as one clipboard content.
 * 
 * To use this class in a widget as input data for the paste() method:
 *
 *   paste(clip) {
 *       ...
 *   	 for (var i = 0; i < clip.getClipCount(); i++) {
 *          var c = clip.getClip(i);
 *          ...
 *       }
 *   }
 *   
 *
 */
@PublicApi
public abstract class JSMultiClip extends JSClip {

	/**
	 * The constructor is package-private, so multi clips come from JSClipFactory.newMultiClip.
	 */
	JSMultiClip() { }
	
	/**
	 * Only this class declares the flag, so a plain JSClip has no isMultiClip at all. The field is
	 * public and not final, so callers can overwrite it.
	 */
	public boolean isMultiClip = true;
	
	/**
	 * This array is separate from JSClipboard.clips. Adding a clip here does not put it on the
	 * clipboard.
	 */
	JSClip[] clips;
	
	public void addClip(JSClip clip) { }
	
	/**
	 * 
	 * @return The count of the clips contained by the JSMultiClip.
	 */
	public int getClipCount() { return 0; }
	
	/**
	 *  Gets clips[index].
	 */
	public JSClip getClip(int index) { return null; }
	
	/**
	 * The encoded form of a multi clip is produced here, not by JSClip.encode.
	 */
	@Override
	public String encode() { return null; }
	
	@Override
	public void decode(String encodedClip) { }
	
	@Override
	public String toString() { return null;}  
	
	@Override
	public String toFriendlyString() { return null;}

	
}
