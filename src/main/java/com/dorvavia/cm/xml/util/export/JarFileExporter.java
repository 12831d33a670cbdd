/*
 * Streams each file of a content into an open jar as an entry under contentfiles, then adds a file
 * element pointing at that entry. File bytes go to the jar and the reference goes to the XML, so
 * the two outputs must be kept together. IOException and CMException both become
 * ExportFailureException.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports files belonging to content to a jar file open for writing.
 * 
 */
public class JarFileExporter implements FileExporter {

    protected static Logger LOG = LogUtil.getLog();

    /**
     * Shared across every exportFile call. Entries from all contents are written into this one
     * stream in call order.
     */
    JarOutputStream _jarOutputStream;

    /**
     * The stream stays open; the caller must finish and close it.
     */
    public JarFileExporter(JarOutputStream stream) {
        _jarOutputStream = stream;
    }

    public void exportFile(
            Element contentElement,
            ContentFileInfo file, ContentRead contentWithFile)
    {
        String contentIdString = contentWithFile.getContentId()
                .getContentId().getContentIdString();
        // Combines directory and name with a slash. For example, directory "img" and name "a.png"
        // give "img/a.png".
        String contentPath = file.getDirectory() + "/" + file.getName();

        try {
            // For content id string X and path "img/a.png", the entry becomes
            // "contentfiles/X/img/a.png". The id prefix keeps equal paths from different contents
            // apart.
            String jarPath = "contentfiles/" + contentIdString + "/"
                    + contentPath;
            JarEntry entry = new JarEntry(jarPath);

            // putNextEntry must come before the bytes are written. It also closes any previous
            // entry, so no closeEntry call is made here.
            _jarOutputStream.putNextEntry(entry);
            contentWithFile.exportFile(contentPath, _jarOutputStream);

            Document doc = contentElement.getOwnerDocument();

            Element fileElement = doc.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "file");
            fileElement.setAttribute("name", contentPath);
            // The text node holds the jar entry path rather than the file data; the encoding
            // attribute tells readers to look it up in the jar.
            fileElement.setAttribute("encoding", "jar");

            fileElement.appendChild(doc.createTextNode(jarPath));

            contentElement.appendChild(fileElement);
        } catch (IOException e) {
            throw new ExportFailureException("Can't export file "
                + contentPath + " from " + contentIdString + " to jar: "
                    + e.getMessage(),
                    e);
        } catch (CMException e) {
            throw new ExportFailureException("Can't export file "
                    + contentPath + " from " + contentIdString + " to jar: "
                    + e.getMessage(),
                    e);
        }
    }
}
