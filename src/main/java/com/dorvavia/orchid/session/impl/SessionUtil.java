/*
 * Static helpers that build Orchid request URLs from the request handler URL plus the owid, ofid
 * and ofn parameters. They also write a frame-breaking script and print a logout link.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;
import java.io.Writer;

public class SessionUtil
{
	/**
	 * Writes a make_top function that loads URL into the top window when the page sits inside a
	 * frame, and returns the name so the caller can invoke it. URL is inserted as given inside
	 * single quotes.
	 */
	public static String printMakeTopScript(Writer writer, String URL)
		throws IOException
	{
		String functionName = "make_top";
		writer.write("    function " + functionName + "() {\n");
		writer.write("        if(self != top) {\n");
		writer.write("            top.location='" + URL + "';\n");
		writer.write("        }\n");
		writer.write("    }\n");

		return functionName;
	}

	public static String getNewWindowURL(OrchidContext orchidContext)
	{
        return orchidContext.getPathHandler().getRequestHandlerURL();
	}

	public static String getOpenWindowStateURL(OrchidContext orchidContext, WindowStateImpl windowState)
	{
		return orchidContext.getPathHandler().getRequestHandlerURL() + '?' +
		Globals.ORCHID_WINDOW_ID + '=' +
		windowState.getWindowId();
	}

	public static String getOpenFrameStateURL(OrchidContext orchidContext,
											  WindowStateImpl windowState,
											  FrameStateImpl frameState)
	{
		// Example: handler "/orchid", window "123", frame 7 named "work" give
		// "/orchid?owid=123&ofid=7&ofn=work".
		return
		orchidContext.getPathHandler().getRequestHandlerURL() + "?" +
		Globals.ORCHID_WINDOW_ID + "=" + windowState.getWindowId() +
		"&" + Globals.ORCHID_FRAME_ID + "=" + frameState.getFrameId() +
		"&" + Globals.ORCHID_FRAME_NAME + "=" + frameState.getName();
	}

	/**
	 * The label is printed as given, and target _top makes the logout page replace the whole
	 * frameset.
	 */
	public static void renderLogoutLink(OrchidContext orchidContext, String label)
			throws IOException
	{
		Device device = orchidContext.getDevice();
		device.print("<a href='");
		device.print(orchidContext.getPathHandler().getLogoutURL());
		device.print("' target='_top'>");
		device.print(label);
		device.println("</a>");
	}
}
