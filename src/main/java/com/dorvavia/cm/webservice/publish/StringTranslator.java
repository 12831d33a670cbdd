package com.dorvavia.cm.webservice.publish;

import com.dorvavia.cm.client.ContentRead;

/**
 * Translates one string into another. Used to translate a content list name for a given content.
 */
public interface StringTranslator
{
    /**
     * Returns the content list name to use for content, given the requested name.
     */
    public String translate(ContentRead content, String originalContentListName);
    
}
