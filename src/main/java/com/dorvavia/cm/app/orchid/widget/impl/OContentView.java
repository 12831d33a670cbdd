package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.ContentSession;

/**
 * A view showing content of a content session.
 *
 */
public interface OContentView extends OView {
	
	/**
	 * Gets the contentsession this view was recently loaded in.
	 * 
	 * @return the contentsession
	 */
	public ContentSession getContentSession();
	
}
