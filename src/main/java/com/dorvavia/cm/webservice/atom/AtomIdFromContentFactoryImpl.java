/*
 * Builds Atom tag ids of the form tag:domain,date:contentId; the domain comes from the injected
 * TagDomainResolver and the date from the content's creation time.
 */
package com.dorvavia.cm.webservice.atom;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class AtomIdFromContentFactoryImpl implements AtomIdFromContentFactory {
    private static final ThreadLocalDateFormat TAG_FORMAT = TimeUtil.ISO_8601_DATE_FORMATTER;

    private final TagDomainResolver tagDomainResolver;

    public AtomIdFromContentFactoryImpl(TagDomainResolver tagDomainResolver) {
        this.tagDomainResolver = tagDomainResolver;
    }

    @Override
    public String createAtomId(ContentRead content, HttpServletRequest request) {
        // Calling getContentId() twice drops the version part, so every version of a content gets
        // the same atom id.
        String cidString = content.getContentId().getContentId().getContentIdString();

        Date createDate = new Date(content.getContentCreationTime());

        return "tag:" + tagDomainResolver.resolve(request) +
                ","+ TAG_FORMAT.format(createDate) +":" + cidString;
    }
}
