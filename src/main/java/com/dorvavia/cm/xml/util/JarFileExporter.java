/*
 * Writes each non-directory file of a content into a JAR stream and records it in the DOM as a
 * file element with encoding "jar", whose name attribute and text both hold the entry name.
 * addFiles drives the work: it takes the parent's owner document, lists the content's files from
 * path "", and calls addFileElement for each, which builds the element through createFileElement.
 * An optional prefix fixed at construction is put before every entry name.
 */
package com.dorvavia.cm.xml.util;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@PublicApi
public class JarFileExporter implements FileExporter {

    /**
     * Set only by addFiles, so createFileElement must not be called before addFiles or it
     * dereferences null.
     */
    protected Document document;

    protected JarOutputStream jos;
    protected String jarEntryPrefix;

    public JarFileExporter(JarOutputStream jos) {
        this(jos, null);
    }

    public JarFileExporter(JarOutputStream jos, String jarEntryPrefix) {
        this.jos = jos;
        this.jarEntryPrefix = jarEntryPrefix;
    }

    public Element createFileElement(ContentRead content, ContentFileInfo file) throws CMException, IOException {
        String name = file.getPath();
        if (jarEntryPrefix != null) {
            // For example, prefix "export/" and path "img/a.png" give the name "export/img/a.png";
            // reading still uses the unprefixed path.
            name = jarEntryPrefix + name;
        }

        Element element = createFileElement(name);
        JarEntry jarEntry = new JarEntry(name);
        // The entry is opened before exportFile receives jos and closed after, so each file's
        // bytes go into its own entry.
        jos.putNextEntry(jarEntry);
        content.exportFile(file.getPath(), jos);
        element.appendChild(document.createTextNode(name));
        jos.closeEntry();

        return element;
    }

    public Element createFileElement(String name) {
        Element fileNode = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "file");
        fileNode.setAttribute("name", name);
        fileNode.setAttribute("encoding", "jar");
        return fileNode;
    }

    public void addFileElement(Element fileList, ContentRead content, ContentFileInfo file) throws CMException, IOException {
        fileList.appendChild(createFileElement(content, file));
    }

    public void addFiles(Element parent, ContentRead content) throws CMException, IOException {
        document = parent.getOwnerDocument();
        ContentFileInfo[] files = content.listFiles("", true);
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    addFileElement(parent, content, files[i]);
                }
            }
        }
    }
}
