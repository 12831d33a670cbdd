/*
 * Holds one column's width settings, read at init from the layout parameters "width" (default -1,
 * meaning unset) and "widthRelative" (default false). OColumnHolderLayoutWidget uses these to size
 * the table cell, switching to an equal percentage when the width is negative.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OColumnLayoutWidget extends OLayoutWidget {
	private int width = -1;
	private boolean relative = false;
	
	@Override
	public void initSelf(OrchidContext oc) {
		width = LayoutUtil.getLayoutParameterAsInt("width", -1, getLayoutDefinition(), getPolicy());
		relative = LayoutUtil.getLayoutParameterAsBoolean("widthRelative", false, getLayoutDefinition(), getPolicy());
	}

	public int getWidth() {
		return width;
	}

	public boolean isWidthRelative() {
		return relative;
	}
}
