/*
 * Holds a view's id and name together with the content data and content info it was read from.
 * TinyViewService copies that data to edit the view and commits against the info's latest
 * committed id.
 */
package com.dorvavia.examples.tinyservice.cm.view;

import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.standard.view.StdViewInfo;

public class TinyViewInfo extends StdViewInfo {

	protected ContentDataRead cdr;

	protected ContentInfo ci;

	public TinyViewInfo() {
		super();
	}

	public TinyViewInfo(int id, String name, ContentDataRead cdr, ContentInfo ci) {
		super(id, name);
		this.cdr = cdr;
		this.ci = ci;
	}

	public ContentDataRead getContentDataRead() {
		return cdr;
	}

	public ContentInfo getContentInfo() {
		return ci;
	}

}
