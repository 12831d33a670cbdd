/*
 * Emits a content id with an export or remove action instead of XML for accepted tag events.
 * acceptEvent admits only TagEvents with tag id 1, and getData picks the action from the event's
 * after-version, ignoring the policy.
 */
package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.event.ContentEvent;
import com.dorvavia.cm.event.TagEvent;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * This input source listens for tag events and sends a ContentId along with
 * an export or remove action, rather than XML.
 */
@PublicApi
public class ContentIdEventInputSource extends ContentEventInputSource implements ContentIdInputSource {
	protected final static String CLASS = ContentIdEventInputSource.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);
	
	protected boolean acceptRemoveMetaDataVersion;

	public ContentIdEventInputSource(ConfigRead config) {
		super(config);
		acceptRemoveMetaDataVersion = config.getBoolean("acceptRemoveMetaDataVersion"); 
	}
	
	public boolean acceptEvent(ContentEvent event) {
		if (event instanceof TagEvent && ((TagEvent) event).getTagId() == 1) {
			return true;
		} else {
			return false;
		}
	}
		
	public InputData getData(ContentEvent event, Policy policy) {
		// The cast holds because acceptEvent admits only TagEvents. Any after-version other than
		// -99 gives an export of the event's content id.
		if(((TagEvent) event).getAfterVersion() != -99) {
			return new ContentIdInputData(event.getContentId(), ContentIdInputData.ACTION_EXPORT);
		} else {
			// Remove
			return new ContentIdInputData(event.getContentId().getOtherVersionId(((TagEvent) event).getBeforeVersion()), ContentIdInputData.ACTION_REMOVE);
		}
	}

	/**
	 * Passes an empty string to InputData because it carries no XML; consumers read the content id
	 * and action instead.
	 */
	public class ContentIdInputData extends InputData {
		public final static String ACTION_EXPORT="export";
		public final static String ACTION_REMOVE="remove";

		private ContentId contentId;
		private String action;

		public ContentIdInputData(ContentId contentId, String action) {
			super("");
			this.contentId = contentId;
			this.action = action;
		}
		
		public ContentId getContentId() {
			return contentId;
		}
		
		public String getAction() {
			return action;
		}
	}
}
