/*
 * Edits a content list's size limit in mode 2. One checkbox turns the limit on, a number input
 * holds the limit and a second checkbox allows adding to a full list. initSelf builds these
 * children and loads them from the policy's list, and the policy must implement ContentListAware.
 * localRender prints them inside a fieldset, and storeSelf writes their state back. The
 * '_listControls' span id is shared between the click handler set in initSelf and the markup in
 * localRender, so it must match in both. In other modes no children are created and nothing is
 * rendered.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.gui.orchid.widget.ONumberInput;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OContentListPropertiesPolicyWidget extends
		OAbstractPolicyWidget implements Editor, Viewer
{
	protected static final String CLASS = OContentListPropertiesPolicyWidget.class
			.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * These controls are created only in mode 2, so in other modes these fields stay null.
	 */
	protected ONumberInput maxSize;
	protected OCheckbox setMaxSize;
	protected OCheckbox allowAddToFullList;

	protected OLabel setMaxSizeLabel;
	protected OLabel allowAddLabel;

	public OContentListPropertiesPolicyWidget()
	{
	}

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException
	{
		// Only shown in editor mode.
		if (getContentSession().getMode() == 2)
		{
			maxSize = new ONumberInput();

			maxSize.setAlertMessage(LocaleUtil.format(
					"cm.field.ContentListProperties.MaxSizeDescription", oc
							.getMessageBundle()));

			addAndInitChild(oc, maxSize);

			// Caps the text box at four characters, so at most four digits such as 9999 can be
			// typed.
			maxSize.getTextInput().setMaxLength(4);
			maxSize.getTextInput().setSize(4);

			setMaxSize = new OCheckbox();
			addAndInitChild(oc, setMaxSize);
			setMaxSizeLabel = setMaxSize.createLabel(LocaleUtil.format(
					"cm.field.ContentListProperties.SetMaxSize", oc
							.getMessageBundle()));
			addAndInitChild(oc, setMaxSizeLabel);

			allowAddToFullList = new OCheckbox();
			addAndInitChild(oc, allowAddToFullList);
			allowAddLabel = allowAddToFullList.createLabel(LocaleUtil.format(
					"cm.field.ContentListProperties.AllowAddToFullList", oc
							.getMessageBundle()));
			addAndInitChild(oc, allowAddLabel);

			allowAddToFullList.setExtraAttribute("style",
					"vertical-align:middle");
			setMaxSize.setExtraAttribute("style", "vertical-align:middle");

			try
			{
				ContentList contentList = getContentListAwarePolicy()
						.getContentList();

				// A max size of -1 leaves the limit checkbox cleared and the number input unset.
				// Any other value, such as 10, ticks the box and puts 10 in the input.
				if (contentList.getMaxSize() == -1)
				{
					setMaxSize.setChecked(false);
				} else
				{
					setMaxSize.setChecked(true);
					maxSize.setValue(contentList.getMaxSize());
				}

				allowAddToFullList.setChecked(contentList
						.allowAddToFullList());
			} catch (CMException cme)
			{
				// A CMException here leaves the controls at their defaults and is reported through
				// handleError instead of ending initialisation.
				handleError(cme, oc);
			}

			// Shows or hides the span that localRender writes with id compoundId +
			// '_listControls', so ticking the box reveals the size controls in the browser without
			// a round trip.
			setMaxSize
					.setOnClick("if (document.getElementById(\""
							+ setMaxSize.getCompoundId()
							+ "\").checked) {document.getElementById(\""
							+ getCompoundId()
							+ "_listControls"
							+ "\").style.visibility=\"visible\"; } else {"
							+ "document.getElementById(\""
							+ getCompoundId()
							+ "_listControls"
							+ "\").style.visibility=\"hidden\"; }");
		}
	}

	@Override
	public void storeSelf() throws CMException
	{
		ContentList contentList = getContentListAwarePolicy()
				.getContentList();

		// With the box ticked and 25 typed, the list gets max size 25; -1 is the fallback passed
		// to getInt. With the box cleared, -1 is stored, and the allow-add flag keeps its old
		// value because it is only written while a limit is set.
		if (setMaxSize.isChecked())
		{
			contentList.setMaxSize(maxSize.getInt(-1));
			contentList.setAllowAddToFullList(allowAddToFullList.isChecked());
		} else
			contentList.setMaxSize(-1);
	}

	@Override
	public void localRender(OrchidContext oc) throws OrchidException,
			IOException
	{
		if (getContentSession().getMode() == 2)
		{
			Device device = oc.getDevice();

			device.print("<fieldset ");
			if (hasError())
				device.print(" class='errorField'");
			else
				device.print(" class='field'");

			device.println(" id='" + getCompoundId() + "'>");

			setMaxSize.render(oc);
			setMaxSizeLabel.render(oc);

			device.println("<br />");

			// The span's first visibility follows the checkbox state on the server, so the page
			// loads in the same state the click handler would produce.
			device.println("<span id='" + getCompoundId() + "_listControls"
					+ "' style='" + "visibility:"
					+ (setMaxSize.isChecked() ? "visible" : "hidden") + "'>");

			device
					.printLocalized("cm.field.ContentListProperties.MaxListSize");
			maxSize.render(oc);

			allowAddToFullList.render(oc);
			allowAddLabel.render(oc);

			device.println("</span>");

			device.println("</fieldset>");
		}
	}

	protected ContentListAware getContentListAwarePolicy()
	{
		try
		{
			// Logs a warning and returns null when the policy is not ContentListAware.
			return (ContentListAware) getPolicy();
		} catch (ClassCastException cce)
		{
			logger.logp(Level.WARNING, CLASS, "getContentListAwarePolicy",
					"Wrong policy class, got "
							+ getPolicy().getClass().getName() + " expected "
							+ ContentListAware.class.getName(), cce);
			return null;
		}
	}

}
