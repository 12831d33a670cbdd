/*
 * Lists the output templates that an input template declares for one mode. getContentIds loads the
 * content at inputTemplateId as an InputTemplate and asks it for its output template list for
 * mode. It returns the content id that each entry refers to, in list order.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OutputTemplateListModel extends ContentListModelBase {
	private static String CLASS = OutputTemplateListModel.class.getName();

	private static Logger logger = 
		Logger.getLogger(CLASS);

	private ContentId inputTemplateId;

	private String mode;
	
	public void setInputTemplateId(ContentId inputTemplateId) {
		this.inputTemplateId = inputTemplateId;
	}

	public ContentId getInputTemplateId() {
		return inputTemplateId;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
    
	public ContentId[] getContentIds() {
		try {
			InputTemplate it =
				(InputTemplate) getContent(inputTemplateId);

			ContentList outputTemplates = 
				it.getOutputTemplates(mode);

			// The result is null, not an empty array, when the template has no list for this mode.
			if(outputTemplates == null) {
				return null;
			}

			ContentId[] ids = 
				new ContentId[outputTemplates.size()];
			
			// The referred id of entry i goes into slot i, so a three-entry list gives three ids
			// in the same order.
			for(int i = 0; i < outputTemplates.size(); i++) {
				ids[i] = outputTemplates.getEntry(i).getReferredContentId();
			}
			return ids;
		} catch (CMException cme) { 
			logger.logp(
						Level.WARNING,
						CLASS,
						"getContentIds",
						"Could not get output template data", 
						cme
						);
			return null;
		}
	}
}
