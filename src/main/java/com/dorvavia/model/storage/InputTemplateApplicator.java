/*
 * Resolves an input template name to a content id through the content service and writes that id
 * as a content reference into a transfer command's content data. The command's existing data is
 * copied into a fresh StdContentData, so the reference is added alongside the old data rather than
 * replacing it. A null name leaves the command untouched, and a name with no matching id throws
 * IllegalArgumentException.
 */
package com.dorvavia.model.storage;

import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdContentData;

/**
 * Applies the input template before commit by setting its id as the input template
 * reference in a copy of the command's content data.
 */
public class InputTemplateApplicator {
    private final ContentService _contentService;

    public InputTemplateApplicator(ContentService contentService) {
        _contentService = contentService;
    }

    public void setInputTemplate(ContentTransferCommand contentTransferCommand, String inputTemplateName, CMSubject subject) throws CMSSecurityException {
        if (inputTemplateName != null) {
            // The name is treated as an external id and translated with the caller's subject; a
            // null result means the name was not found.
            ContentId inputTemplateId = _contentService.translateExternalId(inputTemplateName, subject);

            if (inputTemplateId == null) {
                throw new IllegalArgumentException("No input template named " + inputTemplateName + " found");
            }

            ContentDataRead originalContentData = contentTransferCommand.getContentData();

            ContentData contentData = new StdContentData();

            // A command that has no data yet still gets a new data object, holding only the
            // template reference.
            if (originalContentData != null) {
                contentData.copy(originalContentData);
            }

            contentData.setContentReference(StorageInServiceContent.INPUT_TEMPLATE_GROUP, StorageInServiceContent.INPUT_TEMPLATE_COMPONENT, inputTemplateId);
            contentTransferCommand.setContentData(contentData);
        }
    }
}
