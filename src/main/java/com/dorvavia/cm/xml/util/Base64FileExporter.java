/*
 * Turns every non-directory file of a content object into a base64-encoded file element under a
 * DOM parent. addFiles stores the parent's owner document, lists the files recursively from the
 * root path and passes each regular file to addFileElement, which appends what createFileElement
 * builds. The document field is set only by addFiles, so both createFileElement overloads depend
 * on an earlier addFiles call.
 */
package com.dorvavia.cm.xml.util;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default implementation of {@link FileExporter}.
 */
@PublicApi
public class Base64FileExporter implements FileExporter {

    protected final static String CLASS = Base64FileExporter.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    protected Document document;

    /**
     * Creates a Base64 encoded <code>file</code> Element with the
     * contents of the ContentFileInfo parameter.
     */
    public Element createFileElement(ContentRead content, ContentFileInfo file) throws CMException, IOException {
        String name = file.getPath();
        Element element = createFileElement(name);
        ByteArrayOutputStream fileData = new ByteArrayOutputStream();
        OutputStream b64out = new Base64.OutputStream(fileData, 1);
        content.exportFile(file.getPath(), b64out);
        // Base64 output uses only ASCII characters, so decoding the buffer as ASCII leaves the
        // text unchanged.
        String dataAsString = fileData.toString("ASCII");
        element.appendChild(document.createTextNode(dataAsString));

        return element;
    }

    public Element createFileElement(String name) {
        Element fileNode = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "file");
        fileNode.setAttribute("name", name);
        fileNode.setAttribute("encoding", "base64");
        
        return fileNode;
    }

    public void addFileElement(Element fileList, ContentRead content, ContentFileInfo file) throws CMException, IOException {
        fileList.appendChild(createFileElement(content, file));
    }

    @Override
    public void addFiles(Element parent, ContentRead content) throws CMException, IOException {
        // Taken from the parent so that the new elements belong to the same document and can be
        // appended to it.
        document = parent.getOwnerDocument();
        ContentFileInfo[] files = content.listFiles("", true);
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                // Only regular files carry bytes to encode.
                if (!files[i].isDirectory()) {
                    addFileElement(parent, content, files[i]);
                }
            }
        }
    }
}
