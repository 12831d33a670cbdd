/*
 * Builds an external ID for a content by putting a fixed prefix in front of a base ID. The base ID
 * is the content's own external ID when it has one, and otherwise its content ID string. A
 * CMException thrown while reading these values is rethrown as ExportFailureException.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import java.util.logging.Logger;

public class PrefixExternalIdGenerator implements ExternalIdGenerator
{

    protected static final String CLASS = PrefixExternalIdGenerator.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    String prefix;

    public PrefixExternalIdGenerator(String prefix)
    {
        this.prefix = prefix;
    }

    public final String generateExternalId(ContentRead contentRead)
    {
        try
        {
            String baseId = contentRead.getContentId().getContentId().getContentIdString();
            ExternalContentId externalId = contentRead.getExternalId();
            // The content ID string is the default, and a non-null external ID string replaces it.
            // For example, prefix "copy." and external ID "home" give "copy.home"; a content with
            // no external ID gives "copy." followed by its content ID string.
            if (externalId != null && externalId.getExternalId() != null) baseId = externalId.getExternalId();

            return prefix + baseId;
        }
        catch (CMException e)
        {
            throw new ExportFailureException("Couldn't get external ID for " + contentRead.getContentId(), e);
        }
    }

}
