/*
 * Renders content by including a JSP whose path is stored as a component of the output template.
 * renderInternal asks getJspRenderer for that path; a blank path is logged and reported as -32,
 * and any other path is included into the current response through the request's dispatcher.
 * setJspRenderer writes to the same group and component names that getJspRenderer reads.
 */
package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public class SimpleJspOutputTemplate extends AbstractServletOutputTemplate implements ServletOutputTemplate 
{
	private static final String CLASS = SimpleJspOutputTemplate.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS);

	public static final String JSP_RENDER_COMPONENT = "jspRenderer";

	public static final String JSP_RENDER_GROUP = "otData";

	public SimpleJspOutputTemplate()
	{
	}

	@Override
	protected long renderInternal(ContentId contentId, String mode, HttpServletRequest request, HttpServletResponse response)
		throws CMException, IOException, ServletException
	{
		String renderer = getJspRenderer(contentId, mode, request);

		// A path of only whitespace counts as missing, so it also returns -32 instead of being
		// passed to getRequestDispatcher.
		if (renderer == null || renderer.trim().length() == 0)
		{
			LOG.warning("Renderer null for:" + getContentId());
			return -32L;
		}

		// the renderer path is included through a RequestDispatcher
		RequestDispatcher rd = request.getRequestDispatcher(renderer);
		// An include, not a forward, so the JSP writes into the response already in use and
		// control comes back here afterwards.
		rd.include(request, response);

		return 0;
	}

	public String getJspRenderer(ContentId contentId, String mode, HttpServletRequest request)
		throws CMException
	{
		// The content id, mode and request are ignored, so every call returns the same stored
		// component.
		return getComponent(JSP_RENDER_GROUP, JSP_RENDER_COMPONENT);
	}

	public void setJspRenderer(String jspRenderer)
		throws CMException
	{
		setComponent(JSP_RENDER_GROUP, JSP_RENDER_COMPONENT, jspRenderer);
	}
}
