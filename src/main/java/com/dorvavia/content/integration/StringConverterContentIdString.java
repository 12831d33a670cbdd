/*
 * Converts content ids to and from plain strings with no type prefix.
 */
package com.dorvavia.content.integration;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.model.ModelTypeBasic;

public class StringConverterContentIdString implements ModelTypeBasic.StringConverter<ContentId> {

    @Override
    public ContentId importFromString(String contentIdString) {
        try {
            // Any string that ContentIdFactory rejects with IllegalArgumentException becomes an
            // ExternalContentId, so that exception never escapes import.
            return ContentIdFactory.createContentId(contentIdString);
        } catch (IllegalArgumentException e) {
            return new ExternalContentId(contentIdString);
        }
    }

    @Override
    public String exportToString(ContentId value) {
        if (value instanceof ExternalContentId) {
            // External ids export only their external id, which import turns back into an
            // ExternalContentId only if ContentIdFactory rejects it.
            return ((ExternalContentId) value).getExternalId();
        } else {
            return value.getContentId().getContentIdString();
        }
    }

    @Override
    public boolean hasStringExportImportSupport() {
        return true;
    }

}
