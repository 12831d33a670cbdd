package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Base64FileExporter implements FileExporter {
    @SuppressWarnings("hiding")
    protected static final String CLASS = Base64FileExporter.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public Base64FileExporter() {
    }

    public void exportFile(Element contentElement, ContentFileInfo file,
            ContentRead contentWithFile) {
        try {
            Element fileElement = createFileElement(
                    contentElement.getOwnerDocument(),
                    contentWithFile, file);
            contentElement.appendChild(fileElement);
        } catch (CMException e) {
            // Both failures are rethrown as ExportFailureException. Because exportFile declares no
            // checked exceptions, that type is unchecked and reaches whoever started the export.
            throw new ExportFailureException(
                    "Couldn't export file " + file.getPath() + " from " +
                            contentWithFile.getContentId(), e);
        } catch (IOException e) {
            throw new ExportFailureException(
                    "Couldn't export file " + file.getPath() + " from " +
                            contentWithFile.getContentId(), e);
        }
    }


    public Element createFileElement(Document document, ContentRead content,
            ContentFileInfo file) throws CMException, IOException
    {
        String name = file.getPath();
        Element element = createFileElement(document, name);

        // The whole encoded file is held in memory. Base64 output is about four characters per
        // three input bytes, so a 3 MB file becomes about 4 MB of text.
        ByteArrayOutputStream fileData = new ByteArrayOutputStream();

        // mode 1: encode
        OutputStream encoder = new Base64.OutputStream(fileData, 1);

        content.exportFile(file.getPath(), encoder);

        // Closed before the buffer is read, so the encoder has written all its output; reading
        // first could yield incomplete data.
        encoder.close();

        // Base64 output uses only ASCII characters, so decoding the buffer as ASCII gives the
        // exact text.
        String dataAsString = fileData.toString("ASCII");

        element.appendChild(document.createTextNode(dataAsString));

        return element;
    }

    /**
     * Create a <file> XML element with the given name, marked as
     * base64 encoded.
     */
    public Element createFileElement(Document document, String name) {
        // The element is created but not attached to anything; exportFile appends it once the
        // encoded text node has been added.
        Element fileNode =
            document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "file");
        fileNode.setAttribute("name", name);
        fileNode.setAttribute("encoding", "base64");
        return fileNode;
    }
}
