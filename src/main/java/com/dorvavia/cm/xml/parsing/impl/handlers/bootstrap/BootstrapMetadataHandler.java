/*
 * Builds a BootstrapContent from a metadata element of the bootstrap namespace. The contentid
 * child supplies the major and external id that are required to create it, and the optional
 * input-template and security-parent children each set an external id on it when present.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers.bootstrap;

import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.bootstrap.BootstrapContent;
import com.dorvavia.cm.xml.parsing.impl.handlers.ElementHandler;
import com.dorvavia.util.impl.XMLDOMUtil;

import org.w3c.dom.Element;

public class BootstrapMetadataHandler extends BootstrapBaseHandler implements ElementHandler
{
    /**
     * Stays null until handle has read the contentid child.
     */
    private BootstrapContent content = null;

    public BootstrapContent getParsedContent()
    {
        return content;
    }

    @Override
    public void handle(Element e) throws Exception
    {
        if(!XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "metadata", e))
            throw new SyntaxErrorException(String.format("Expected tag 'metadata' but found '%s'!", e.getLocalName()));

        Element contentIdElement = XMLDOMUtil.extractSingleChild("contentid", e);
        if(contentIdElement == null)
            throw new SyntaxErrorException(String.format("Mandatory child node 'contentid' missing for element '%s'!", e.getLocalName()));

        String major = getRequiredChildNodeText(contentIdElement, "major");
        String externalid = getRequiredChildNodeText(contentIdElement, "externalid");

        content = new BootstrapContent(major, externalid);

        // When present, input-template and security-parent must each contain an externalid child,
        // or SyntaxErrorException is thrown after the content has already been created.
        Element inputTemplateElement = XMLDOMUtil.extractSingleChild("input-template", e);
        if(inputTemplateElement != null)
            content.setTemplate(getRequiredChildNodeText(inputTemplateElement, "externalid"));

        Element securityParent = XMLDOMUtil.extractSingleChild("security-parent", e);
        if(securityParent != null)
            content.setSecurityParent(getRequiredChildNodeText(securityParent, "externalid"));
    }
}
