package com.dorvavia.siteengine.dispatcher.mode;

/** 
 * {@link ModeUrlRewriter} implementors may implement this interface also,
 * if they want to provide a default {@link ModeDetector} implementation
 * as well.
 * 
 */
public interface ModeFilter extends ModeUrlRewriter, ModeDetector {
}
