package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.client.CMException;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Validates and parses XML.
 */
public interface XmlValidator
{
    /**
     * Validates and parses the input stream and returns an XML document.
     * @param in input stream
     * @throws InvalidContentXmlException 
     * @throws CMException 
     * @throws IOException 
     */
    Document validateContentXML(InputStream in) throws IOException, CMException, InvalidContentXmlException;
}
