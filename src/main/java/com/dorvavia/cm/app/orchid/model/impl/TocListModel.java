/*
 * Lists the content ids referenced by the toc set through setTocId. getContentIds fetches the
 * content on each call and returns null on any failure. A permission denial is logged at FINER,
 * and any other exception at WARNING with its stack trace.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Toc;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.collections.ContentList;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class TocListModel extends ContentListModelBase {
	private static String CLASS = TocListModel.class.getName();

	private static Logger logger = Logger.getLogger(TocListModel.CLASS);

	private ContentId tocId = null;

	public void setTocId(ContentId tocId) {
		this.tocId = tocId;
	}

	public ContentId getTocId() {
		return tocId;
	}

	public ContentId[] getContentIds() {
		try {
			ArrayList list = new ArrayList();

			// If this fails, including a ClassCastException when the content is not a Toc, control
			// goes to the catch blocks and the method returns null.
			Toc toc = (Toc) cmServer.getContent(tocId);

			ContentList contentList = toc.getContentList();

			// Walking by index from 0 to size minus 1 keeps the toc's order in the result.
			for (int i = 0; i < contentList.size(); i++) {
				ContentId id = contentList.getReferredContentId(i);
				list.add(id);
			}

			return (ContentId[]) list.toArray(new ContentId[0]);
		} catch (PermissionDeniedException e) {
			logger.logp(Level.FINER, TocListModel.CLASS, "getContentIds",
					"Do not have permission to access toc " + tocId);
		} catch (Exception e) {
			logger.logp(Level.WARNING, TocListModel.CLASS, "getContentIds",
					"Could not get content ids from toc", e);
		}

		return null;
	}
}
