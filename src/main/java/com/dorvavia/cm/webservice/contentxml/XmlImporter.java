/*
 * Callers supply the validator that parses the stream and the transformer that adjusts the parsed
 * document before import, and get back one content object.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;

import java.io.InputStream;

/**
 * Imports xml into cm.
 */
public interface XmlImporter
{
    Content importXML(InputStream in, XmlValidator xmlValidator,
        XmlTransformer xmlTransformer)
        throws CMException, InvalidContentXmlException, IllegalStateException;
}
