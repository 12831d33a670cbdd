/*
 * Builds an app workspace element under the parent and gives it an Atom title. It then hands the
 * workspace's collection list to the injected builder, with the workspace element as parent.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atompublishing.Workspace;
import com.dorvavia.cm.webservice.xml.XmlBuilder;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a <workspace> element with a <title> element and zero or
 * more <collection> members.
 *
 */
public class XmlBuilderWorkspace implements XmlBuilder
{
    private final XmlBuilder collectionListBuilder;

    /**
     * @param collectionListBuilder  The builder to use to build the collection elements 
     */
    public XmlBuilderWorkspace(XmlBuilder collectionListBuilder) {
        this.collectionListBuilder = collectionListBuilder;
    }


    @SuppressWarnings("unchecked")
    public void buildXml(Node parent, Object object, Document document)
    {
        Workspace workspace = (Workspace) object;
        Element workspaceElement = document.createElementNS(APP_NAMSPACE,"workspace");
        // Attaching before the children are added is harmless in DOM; the title stays the first
        // child because collections are built after it.
        parent.appendChild(workspaceElement);
        // The namespace literal equals XmlBuilder.ATOM_NAMSPACE.
        Element titleElement = document.createElementNS("http://www.w3.org/2005/Atom", "title"); 
        String title = workspace.getTitle();
        titleElement.appendChild(document.createTextNode(title));
        workspaceElement.appendChild(titleElement);
        List collections = workspace.getCollections();
        collectionListBuilder.buildXml(workspaceElement, collections, document);
    }
}
