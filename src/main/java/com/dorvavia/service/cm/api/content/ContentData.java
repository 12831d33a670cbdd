package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.ContentId;

/**
 * Modifiable content data; a null value removes the entry.
 */
public interface ContentData extends ContentDataRead
{
    void setComponent(String group, String name, String value);

    void setContentReference(String group, String name, ContentId contentId);

    void setFile(String group, String name, String fileId);

    /** Copies all groups of contentDataRead into this data. */
    void copy(ContentDataRead contentDataRead);
}
