package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

/**
 * A ContentId parser that uses an external id as source for the content id. If the external
 * id can't be translated into a content id, the method returns null.
 *
 */
public class ContentIdParserExternalId implements ContentIdParser {

	private final PolicyCMServer cmServer;

	public ContentIdParserExternalId(PolicyCMServer cmServer) {
		this.cmServer = cmServer;
	}

	public ContentId extractContentId(String contentIdString) {
		try {
			// Only ids the server can translate give a result.
			VersionedContentId versionedContentId = cmServer.translateSymbolicContentId(new ExternalContentId(contentIdString));
			return versionedContentId.getContentId();
		}
		catch (CMException e) {
			// A translation failure reported as CMException becomes null. Callers must treat null
			// as "no such content".
			return null;
		}
	}

}
