/*
 * Reads and writes the reference from a content to its article archive, stored under group
 * p.articleArchive with name list.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;

public class ArticleArchive {
    static final String COMPONENT_NAME = "list";
    static final String COMPONENT_GROUP = "p.articleArchive";

    public ArticleArchive() {
    }

    public ContentId getArticleArchive(ContentRead contentRead) {
        try {
            return contentRead.getContentReference(COMPONENT_GROUP, COMPONENT_NAME);
        } catch (CMException e) {
            // A read failure is reported as null, which ContentListArchiver treats the same as
            // having no archive yet.
            return null;
        }
    }

    public void setArticleArchive(Content content, ContentId contentId) throws CMException {
        content.setContentReference(COMPONENT_GROUP, COMPONENT_NAME, contentId);
    }
}
