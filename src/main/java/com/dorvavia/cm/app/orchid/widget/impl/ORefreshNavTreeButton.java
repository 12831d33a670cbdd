/*
 * AJAX button that refreshes a content tree navigator. The navigator is fixed at construction.
 * initSelf sets a localized label and adds a refresh icon and text as children before running the
 * superclass initialization, and a click calls refreshModel on the navigator with the click's
 * context.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.impl.OAjaxButton;
import com.dorvavia.util.LocaleUtil;

public class ORefreshNavTreeButton extends OAjaxButton
{
	private final OExtendedContentTreeNavigator _tree;

	public ORefreshNavTreeButton(OExtendedContentTreeNavigator tree)
	{
		_tree = tree;
	}

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException
	{
		setLabel(LocaleUtil.format("cm.action.RefreshTree", oc.getMessageBundle()));

    OImage refreshImage = new OImage();
		refreshImage.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/refresh.png");
		refreshImage.setStylesheetClass("centered");
		addAndInitChild(oc,refreshImage);
		
		OTextOutput textOutput = new OTextOutput();
		textOutput.setText(" " + LocaleUtil.format("cm.action.RefreshTree",oc.getMessageBundle()));
		addAndInitChild(oc,textOutput);
		
		// Runs last, so the superclass initialization happens with the label, icon and text
		// already in place.
		super.initSelf(oc);
	}

	@Override
	public void onClick(OrchidContext oc, ClickEvent clickEvent) throws OrchidException
	{
		// The click only reloads the navigator's model and does nothing to the button itself.
		_tree.refreshModel(oc);
	}

}
