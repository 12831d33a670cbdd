package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atompublishing.ServiceDocument;
import com.dorvavia.cm.webservice.xml.XmlBuilder;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds a service document. For example
 * 
 *  <app:service xmlns:app="http://www.w3.org/2007/app">
 *    <app:workspace>
 *      <atom:title>Media</atom:title>
 *      <app:collection href="...">
 *        <atom:title>Pictures</atom:title>
 *      </app:collection>
 *      <app:collection href="...">
 *        <atom:title>Videos</atom:title>
 *      </app:collection>
 *    </app:workspace>
 *    <app:workspace>
 *      <atom:title>News</atom:title>
 *      <app:collection href="...">
 *        <atom:title>Articles</atom:title>
 *      </app:collection>
 *      <app:collection href="...">
 *        <atom:title>Alerts</atom:title>
 *      </app:collection>
 *    </app:workspace>
 *  </app:service>
 * 
 */
public class XmlBuilderServiceDocument implements XmlBuilder
{
    private final XmlBuilder workspaceListBuilder;
    
    /**
     * @param workspaceListBuilder  The builder to use to build the workspace elements 
     */
    public XmlBuilderServiceDocument(XmlBuilder workspaceListBuilder) {
        this.workspaceListBuilder = workspaceListBuilder;
    }
    
    /**
     * The object must be a ServiceDocument. The service element is filled with workspaces before
     * it is attached. When called from XmlDocumentFactoryImpl, parent is the Document itself, so
     * service becomes the root.
     */
    @SuppressWarnings("unchecked")
    public void buildXml(Node parent, Object object, Document document)
    {
        ServiceDocument serviceDocument = (ServiceDocument) object;
        Node serviceXml = document.createElementNS(APP_NAMSPACE, "service");
        List workspaces = serviceDocument.getWorkspaces();
        workspaceListBuilder.buildXml(serviceXml, workspaces, document);
        parent.appendChild(serviceXml);
    }
}
