/*
 * Renders a content's files as an HTML table with name, path, last-modified, type and size
 * columns. setContent must be called before rendering. localRender writes one row per entry listed
 * from the root path, links each non-directory name to its file URL in a window named files, and
 * leaves date and size empty for directories. Any exception while rendering is logged as a warning
 * rather than thrown.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.app.util.URLBuilder;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OContentFilesWidget extends OWidgetBase {
	private static final Logger LOG = LogUtil.getLog();
	private ContentRead content;

	void setContent(ContentRead content) {
		this.content = content;
	}

	@Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		try {
			Device device = oc.getDevice();

			device.println("<table class='inspector'>");
			device.println("<thead><tr>");
			device.println("<th>Name</th>");
			device.println("<th>Path</th>");
			device.println("<th>Last modified</th>");
			device.println("<th>Type</th>");
			device.println("<th>Size</th>");
			device.println("</tr></thead>");

			// Each row has five cells even when some stay empty, which keeps the columns aligned
			// with the header.
			for (ContentFileInfo file : content.listFiles("/", true)) {
				device.println("<tr>");

				device.print("<td>");
				if (!file.isDirectory()) {
					device.print("<a href='"
							+ URLBuilder.getFileUrl(content.getContentId(), file.getPath(), oc)
							+ "' target='files'>");
				}
				device.print(WidgetUtil.escapeString(file.getName()));

				if (!file.isDirectory()) {
					device.print("</a>");
				}
				device.println("</td>");

				device.print("<td>");
				device.print(WidgetUtil.escapeString(file.getPath()));
				device.println("</td>");

				device.print("<td>");
				if (!file.isDirectory()) {
					// The timestamp is taken as epoch milliseconds and shown in Date.toString's
					// default-zone form.
					device.print(new Date(file.getLastModified()).toString());
				}
				device.println("</td>");

				device.print("<td>");
				// Directories show [DIR]; files show their escaped MIME type, or an empty cell
				// when it is null.
				if (file.isDirectory()) {
					device.print("[DIR]");
				} else {
					String mimeType = file.getMimeType();
					if (mimeType != null) {
						device.print(WidgetUtil.escapeString(mimeType));
					}
				}
				device.println("</td>");

				device.print("<td>");
				if (!file.isDirectory()) {
					device.print(String.valueOf(file.getSize()));
				}
				device.println("</td>");
				device.println("</tr>");
			}
			device.println("</table>");
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Could not render files info", e);
		}

	}
}
