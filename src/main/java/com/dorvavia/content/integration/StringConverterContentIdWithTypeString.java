/*
 * Converts content ids to strings of the form type/id and back, where type is contentid,
 * externalid or adapterid. On import the prefix decides which ContentId subclass is built; on
 * export the subclass decides the prefix.
 */
package com.dorvavia.content.integration;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelTypeBasic;

public class StringConverterContentIdWithTypeString implements ModelTypeBasic.StringConverter<ContentId> {

    public StringConverterContentIdWithTypeString() {
    }

    /**
     * The model domain is ignored; this constructor behaves like the no-argument one.
     */
    public StringConverterContentIdWithTypeString(ModelDomain modelDomain) {
        this();
    }

    @Override
    public ContentId importFromString(String value) {
        // Only the first slash splits the value: "externalid/a/b" gives type "externalid" and id
        // "a/b".
        int delimitorPos = value.indexOf("/");

        if (delimitorPos == -1) {
            throw new IllegalArgumentException("Missing content id identifier type.");
        }

        String idType = value.substring(0, delimitorPos);

        if ("contentid".equals(idType)) {
            return ContentIdFactory.createContentId(getContentIdString(value, delimitorPos));
        } else if ("externalid".equals(idType)) {
            return new ExternalContentId(getContentIdString(value, delimitorPos));
        } else if ("adapterid".equals(idType)) {
            return new AdapterContentId(getContentIdString(value, delimitorPos));
        } else {
            // Any prefix other than the three known types is rejected here, for example "foo/123".
            throw new IllegalArgumentException(String.format("Invalid content id identifier type: %s.", idType));
        }
    }

    @Override
    public String exportToString(ContentId contentId) {
        // A null id is rejected instead of exported; AdapterContentId and ExternalContentId write
        // their own strings, and every other id goes through getContentId().
        if (contentId == null) {
            throw new IllegalArgumentException("Null value argument.");
        } else if (contentId instanceof AdapterContentId) {
            return "adapterid/" + ((AdapterContentId) contentId).getAdapterContentId();
        } else if (contentId instanceof ExternalContentId) {
            return "externalid/" + ((ExternalContentId) contentId).getExternalId();
        } else {
            return "contentid/" + contentId.getContentId().getContentIdString();
        }
    }

    @Override
    public boolean hasStringExportImportSupport() {
        return true;
    }

    /**
     * Returns everything after the given slash position: "adapterid/x" gives "x".
     */
    private String getContentIdString(String value, int slashIndex) {
        return value.substring(slashIndex + 1);
    }

}
