/*
 * Shows a content's file list under a Files heading through one OContentFilesWidget child.
 * initSelf passes the policy's content id to initWidgets, which replaces the child and loads the
 * content from the policy CM server. localRender then writes the heading before the child's table.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;
import java.util.logging.Level;

public class OContentFileInspector extends OAbstractPolicyWidget implements Viewer, Editor {
	private OContentFilesWidget filesWidget;

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		initWidgets(oc, getPolicy().getContentId());
	}

	public void initWidgets(OrchidContext oc, ContentId contentId) {
		try {
			// Discards any earlier child so repeated initWidgets calls keep only one.
			discardChild(filesWidget);
			filesWidget = new OContentFilesWidget();
			addAndInitChild(oc, filesWidget);
			filesWidget.setContent(getContentSession().getPolicyCMServer().getContent(contentId));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Problem when initializing", e);
		}
	}

	@Override
	public void localRender(OrchidContext oc) throws IOException, OrchidException {
		oc.getDevice().println("<h2>Files</h2>");
		filesWidget.render(oc);
	}
}
