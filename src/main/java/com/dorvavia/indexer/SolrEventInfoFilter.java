/*
 * Checks whether an event points at the current version of its content in a view.
 * isLatestVersionOnView fetches the content with -1L as the version argument and a filter that
 * transfers no data, then compares the returned commit id with the event's version.
 */
package com.dorvavia.indexer;

import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

public class SolrEventInfoFilter {
	private ContentService contentService;

	public SolrEventInfoFilter(ContentService contentService) {
		this.contentService = contentService;
	}

	public boolean isLatestVersionOnView(EventInfo eventInfo, int viewId, CMSubject cmSubject) throws CMSApplicationException {

		ContentTransfer currentLatestVersion = contentService
				.getContent(eventInfo.getContentId(),
						viewId,
						-1L,
						StdContentTransferFilter.NOTHING_FILTER,
						cmSubject);

		// The && short-circuits, so the commit id is read only for an ok status; any other status
		// gives false.
		return StatusCode.isOk(currentLatestVersion.getStatusCode()) &&
				currentLatestVersion.getRealContentId().getCommitId() == eventInfo.getVersion();
	}
}
