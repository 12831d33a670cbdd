/*
 * Decorates another ContentIdParser: when the inner parser returns an external id, it is
 * translated through the CM server into a plain content id. Any other result, including null, is
 * returned as is.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

public class ContentIdParserResolveExternalIds implements ContentIdParser {
	
	private final ContentIdParser contentIdParser;
	private final PolicyCMServer cmServer;

	public ContentIdParserResolveExternalIds(ContentIdParser contentIdParser, PolicyCMServer cmServer) {
		this.contentIdParser = contentIdParser;
		this.cmServer = cmServer;
	}

	public ContentId extractContentId(String contentIdString) {
		ContentId extractContentId = contentIdParser.extractContentId(contentIdString);
		
		if (extractContentId instanceof ExternalContentId) {
			try {
				extractContentId = cmServer.translateSymbolicContentId(extractContentId);
				extractContentId = extractContentId.getContentId();
			}
			catch (CMException e) {
				// A failed translation becomes null, the parser's usual result for an id it cannot
				// find.
				extractContentId = null;
			}
		}
		
		return extractContentId;
	}
}
