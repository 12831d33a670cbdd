/*
 * Not-found failure keeping the missing ContentId and its CMException cause; status stays the
 * inherited default 500. The id must be non-null because its toString builds the message.
 */
package com.dorvavia.unified.content;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class RepresentationNotFoundException extends
		RepresentationApplicationFailedException {

	protected ContentId contentid;

	public RepresentationNotFoundException(ContentId contentid,
			CMException cause) {
		super("Content not found " + contentid.toString(), cause);
		this.contentid = contentid;
	}

	public ContentId getContentid() {
		return contentid;
	}

}
