/*
 * Wraps an OExtendedContentTreeNavigator as a policy widget and configures it from the policy's
 * parameters. initSelf creates the navigator with a renderer helper, the label, an optional root
 * id and an optional expanded-paths key. It must therefore run before initValueFromPolicy, which
 * sets the refresh and configuration flags on that navigator. localRender wraps the inherited
 * rendering in a div whose class includes the widget's own name.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.render.impl.ContentTreeNavRendererHelper;
import com.dorvavia.cm.app.orchid.widget.impl.OExtendedContentTreeNavigator;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;

/**
 * Widget for displaying an OExtendedContentTreeNavigator.
 */
@SuppressWarnings("serial")
public class OContentTreeNavPolicyWidget extends OAbstractPolicyWidget
		implements Editor, Viewer
{
	private OExtendedContentTreeNavigator navigator = null;

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException
	{
		navigator = new OExtendedContentTreeNavigator(true);

		navigator
				.setRendererHelper(new ContentTreeNavRendererHelper());

		navigator.setLabel(getLocalizedLabel());

		ContentId rootContentId = getRootContentId();
		if (rootContentId != null)
			navigator.setRootContentId(rootContentId);

		// The key is set only when the parameter is present; otherwise the navigator keeps its own
		// setting.
		String expandedPathsKey = PolicyUtil.getParameter("expandedPathsKey",
				getPolicy());
		if (expandedPathsKey != null)
			navigator.setExpandedPathsKey(expandedPathsKey);

		addAndInitChild(oc, navigator);
	}

	/**
	 * Both flags read as false when their parameter is absent.
	 */
	private boolean getShowRefresh()
	{
		return PolicyUtil.getParameterAsBoolean("showrefresh", false,
				getPolicy());
	}

	private boolean getShowConfig()
	{
		return PolicyUtil.getParameterAsBoolean("showconfig", false,
				getPolicy());
	}

	/**
	 * Get root content id from the rootContentAlias parameter, falling back
	 * to the rootContentId parameter.
	 * 
	 * @return ContentId
	 */
	private ContentId getRootContentId()
	{
		ContentId rootContentId = PolicyUtil.getIdParameter("rootContentId",
				getPolicy());

		ContentId id = PolicyUtil.getIdForAliasParameter("rootContentAlias",
				rootContentId, getPolicy(), getContentSession().getUserData());

		// When the alias parameter does not resolve, the raw rootContentId parameter text, if
		// present, is wrapped as an external content id.
		if (id == null && PolicyUtil.getParameter("rootContentId", getPolicy()) != null)
			id = new ExternalContentId(PolicyUtil.getParameter("rootContentId",
					getPolicy()));

		return id;
	}

	@Override
	public void initValueFromPolicy() throws CMException
	{

		navigator.setShowRefresh(getShowRefresh());
		navigator.setShowConfiguration(getShowConfig());
	}

	@Override
	public void localRender(OrchidContext oc) throws IOException,
			OrchidException
	{
		Device device = oc.getDevice();
		// Produces class='field <widget name>', for example class='field nav'.
		device.print("<div class='field ");
		device.print(getWidgetName());
		device.print("'>");
		super.localRender(oc);
		device.println("</div>");
	}

	private String getWidgetName()
	{
		// Keeps the text after the last slash. For 'a/b/nav' the start is 4, giving 'nav'. A name
		// with no slash gives start 0 and stays whole. For '/nav' the start is 1, which is not
		// above 1, so the name stays '/nav'.
		int startOfOwnName = getName().lastIndexOf('/') + 1;
		String widgetName = getName().substring(
				startOfOwnName > 1 ? startOfOwnName : 0);
		return widgetName;
	}
}
