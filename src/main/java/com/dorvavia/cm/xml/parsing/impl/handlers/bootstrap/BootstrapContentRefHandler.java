/*
 * Turns one contentref element of the bootstrap namespace into a reference, by group and name, to
 * the content whose external id appears in its contentid child. It adds that reference to the
 * BootstrapContent given at construction.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers.bootstrap;

import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.bootstrap.BootstrapContent;
import com.dorvavia.cm.xml.parsing.impl.handlers.ElementHandler;
import com.dorvavia.util.impl.XMLDOMUtil;

import org.w3c.dom.Element;

public class BootstrapContentRefHandler extends BootstrapBaseHandler implements ElementHandler
{
    private final BootstrapContent contentData;

    public BootstrapContentRefHandler(BootstrapContent content)
    {
        contentData = content;
    }

    @Override
    public void handle(Element e) throws Exception
    {
        if(!XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "contentref", e))
            throw new SyntaxErrorException(String.format("Expected tag 'contentref' but found '%s'!", e.getLocalName()));

        String group = getRequiredAttribute(e, "group");
        String name = getRequiredAttribute(e, "name");

        // Requires the group and name attributes, a contentid child and an externalid inside it;
        // the first missing piece throws SyntaxErrorException and nothing is added.
        Element contentIdElement = XMLDOMUtil.extractSingleChild("contentid", e);
        if(contentIdElement == null)
            throw new SyntaxErrorException(String.format("Mandatory child node 'contentid' missing for element '%s'!", e.getLocalName()));

        String externalId = getRequiredChildNodeText(contentIdElement, "externalid");

        contentData.addReference(group, name, externalId);
    }
}
