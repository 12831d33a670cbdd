package com.dorvavia.cm.xml.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.ejb.FinderException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class used to convert content objects to their corresponding 
 * jar file representation.
 */
@PublicApi
public class ContentXMLJarer {

    /**
     * XML generator underlying this ContentXMLJarer
     */
    protected ContentXMLGenerator xmlGenerator;

    /**
     * The encoding to use in the generated XML jar.
     */
    protected String encoding;

    /**
     * Constructs a ContentXMLJarer with default "UTF-8" encoding.
     * 
     * @param cmServer
     *            the CMServer used to communicate with Dorvavia.
     * @param userServer
     *            the UserServer used to communicate with Dorvavia.
     */
    public ContentXMLJarer(ReadOnlyCMServer cmServer, UserServer userServer)
            throws ParserConfigurationException {
        this(cmServer, userServer, "UTF-8");
    }

    /**
     * Constructs a ContentXMLJarer with specified encoding.
     * 
     * @param cmServer
     *            the CMServer used to communicate with Dorvavia.
     * @param userServer
     *            the UserServer used to communicate with Dorvavia.
     */
    public ContentXMLJarer(ReadOnlyCMServer cmServer, UserServer userServer,
            String encoding) throws ParserConfigurationException {
        // The generator is created without a document, so it makes its own. Each jar call below
        // adds a root element to it.
        xmlGenerator = new ContentXMLGenerator(cmServer, userServer);
        this.encoding = encoding;
    }

    /**
     * Returns the underlying XML generator for this ContentXMLJarer.
     */
    public ContentXMLGenerator getContentXMLGenerator() {
        return this.xmlGenerator;
    }

    /**
     * Creates an XML jar file for connection to the supplied content object name. 
     * If a file exists with same path name, it will be overwritten.
     * 
     * @param contentId
     *            the id of the content to create XML jar file for.
     * @param clear
     *            true to delete other versions of this content.
     * @param includeVersion
     *            true to include the version information.
     * @param jarName
     *            the path + name of the jar file to create.
     * @param username
     *            the username used when creating this XML jar file.
     * @param password
     *            the password used when creating this XML jar file.
     */
    public void createXMLJar(ContentId contentId, boolean clear, boolean includeVersion, String jarName, 
                             String username, String password) throws IOException, CMException, 
                             TransformerConfigurationException, TransformerException, FinderException, 
                             RemoteException 
    {
        FileOutputStream  fos = null;
        BufferedOutputStream bos = null;
        JarOutputStream jos = null;

        try {
            File jarFile = new File(jarName);
            
            // The jar entry name and the manifest's Document-0 value are the same: the id string
            // followed by .xml.
            String docName = contentId.getContentIdString() + ".xml";
            
            Manifest mf = new Manifest();
            mf.getMainAttributes().putValue("Manifest-Version", "1.0");
            // Document-other is set only in this method. The stub and string variants leave it
            // out.
            mf.getMainAttributes().putValue("Document-0", docName); 
            mf.getMainAttributes().putValue("Document-other", "false");

            // create the file
            fos = new FileOutputStream(jarFile);
            bos = new BufferedOutputStream(fos);
            // The manifest is written when the stream is created, before any entry.
            jos = new JarOutputStream(bos, mf);
            // set file exporter
            JarFileExporter jfe = new JarFileExporter(jos);
            // File data goes through a JarFileExporter writing into this same jar stream instead
            // of being embedded as base64. The generator keeps this exporter after the call
            // returns.
            xmlGenerator.setFileExporter(jfe);

            // set up the xml
            Element contentElement = xmlGenerator.createContentElement(contentId, clear, includeVersion);
            ArrayList nodeList = new ArrayList();
            nodeList.add(contentElement);

            Element batch = XMLGenerator.createBatchElement(nodeList, username, password);
            Document doc = xmlGenerator.getDocument();

            // A DOM document accepts only one document element, so this fails if the generator's
            // document already has one.
            doc.appendChild(batch);

            // create the jar entry
            JarEntry jarEntry = new JarEntry(docName);
            // Opened after the content element is built, so anything the exporter writes to the
            // stream during that build comes before this entry.
            jos.putNextEntry(jarEntry);

            // write the xml
            XMLGenerator.writeDocument(encoding, doc, jos);
        } finally {
            // closeEntry finishes the XML entry before close writes the jar's central directory.
            // The later closes still run when jos was never created.
            if (jos != null) {
                jos.closeEntry();
                jos.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Creates an XML jar stub file for connection to the supplied content object name. 
     * If a file exists with same path name, it will be overwritten. If an attempt is made
     * to merge the stub file, it will delete the old content referred to by the 
     * supplied id, if it exists.
     * 
     * @param contentId
     *            the id of the content to create XML jar file for.
     * @param clear
     *            true to delete other versions of this content.
     * @param includeVersion
     *            true to include the version information.
     * @param jarName
     *            the path + name of the jar file to create.
     * @param username
     *            the username used when creating this XML jar file.
     * @param password
     *            the password used when creating this XML jar file.
     */
    public void createEmptyStubXMLJar(ContentId contentId, boolean clear, boolean includeVersion, String jarName, 
                             String username, String password) throws IOException, CMException, 
                             TransformerConfigurationException, TransformerException, FinderException, 
                             RemoteException 
    {
        FileOutputStream  fos = null;
        BufferedOutputStream bos = null;
        JarOutputStream jos = null;

        try {
            File jarFile = new File(jarName);
            
            String docName = contentId.getContentIdString() + ".xml";
            
            Manifest mf = new Manifest();
            mf.getMainAttributes().putValue("Manifest-Version", "1.0");
            mf.getMainAttributes().putValue("Document-0", docName); 

            // create the file
            fos = new FileOutputStream(jarFile);
            bos = new BufferedOutputStream(fos);
            jos = new JarOutputStream(bos, mf);
            // set file exporter
            JarFileExporter jfe = new JarFileExporter(jos);
            xmlGenerator.setFileExporter(jfe);

            // set up the xml
            Element contentElement = xmlGenerator.createEmptyContentElement(contentId, clear, includeVersion, null);
            ArrayList nodeList = new ArrayList();
            nodeList.add(contentElement);

            Element batch = XMLGenerator.createBatchElement(nodeList, username, password);
            Document doc = xmlGenerator.getDocument();

            doc.appendChild(batch);

            // create the jar entry
            JarEntry jarEntry = new JarEntry(docName);
            jos.putNextEntry(jarEntry);

            // write the xml
            XMLGenerator.writeDocument(encoding, doc, jos);
        } finally {
            if (jos != null) {
                jos.closeEntry();
                jos.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Creates an Xml jar file from the supplied top element.
     * 
     * @param topElement
     *            the document element of the document created by this ContentXMLJarer.
     * @param name
     *            the name of the entry (document) in the jar file.
     * @param jarName
     *            the path + name of the jar file to create.
     */
    public void createXMLJar(Element topElement, String name, String jarName) throws IOException,
            TransformerConfigurationException, TransformerException
    {

        // topElement becomes its owner document's element before serialization, so that document
        // must not already have one.
        Document doc = topElement.getOwnerDocument();
        
        doc.appendChild(topElement);
        
        StringWriter sw = new StringWriter();
        // The whole document is serialized to a string in memory first, then written as one entry.
        XMLGenerator.writeDocument(encoding, doc, sw);
        createXMLJar(sw.toString(), name, jarName);
    }

    /**
     * Creates an Xml jar file from the supplied xml string. If a file exists with same 
     * path name, it will be overwritten.
     * 
     * @param contentXML
     *            an xml representation of the content object to be jarred.
     * @param name
     *            the name of the entry (document) in the jar file.
     * @param jarName
     *            the path + name of the jar file to create.
     */
    public void createXMLJar(String contentXML, String name, String jarName) throws IOException
    {
        // An existing file at jarName is overwritten. The manifest names the single entry written
        // below.
        File jarFile = new File(jarName);
        
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Document-0", name); 
        
        // create the file
        FileOutputStream  fos = new FileOutputStream(jarFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        JarOutputStream jos = new JarOutputStream(bos, mf);
        // write the string xml
        JarEntry jarEntry = new JarEntry(name);
        jos.putNextEntry(jarEntry);
        jos.write(contentXML.getBytes(encoding));
        jos.closeEntry();
        jos.close();
        bos.close();
        fos.close();
    }


}
