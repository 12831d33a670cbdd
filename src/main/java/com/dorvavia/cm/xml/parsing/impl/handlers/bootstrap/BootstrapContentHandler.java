/*
 * Parses one content element of the bootstrap namespace into a BootstrapContent. The metadata
 * child is parsed first, because it creates the BootstrapContent that the component and contentref
 * handlers then add to. Each component or contentref child gets a fresh handler that shares that
 * one object.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers.bootstrap;

import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.bootstrap.BootstrapContent;
import com.dorvavia.cm.xml.parsing.impl.handlers.ElementHandler;
import com.dorvavia.util.impl.XMLDOMUtil;

import org.w3c.dom.Element;

public class BootstrapContentHandler extends BootstrapBaseHandler implements ElementHandler
{
    /**
     * Stays null until handle has parsed the metadata child.
     */
    private BootstrapContent content = null;

    public BootstrapContent getParsedContent()
    {
        return content;
    }

    @Override
    public void handle(Element e) throws Exception
    {
        if(!XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "content", e))
            throw new SyntaxErrorException(String.format("Expected tag 'content' but found '%s'!", e.getLocalName()));

        // A missing metadata child throws before any other child is looked at.
        Element metaDataElement = XMLDOMUtil.extractSingleChild("metadata", e);

        if(metaDataElement == null)
            throw new SyntaxErrorException(String.format("Mandatory child node 'metadata' missing for element '%s'!", e.getLocalName()));

        BootstrapMetadataHandler metaDataHandler = new BootstrapMetadataHandler();
        metaDataHandler.handle(metaDataElement);
        content = metaDataHandler.getParsedContent();

        // Children are walked in order; the metadata child was already handled and is skipped
        // here, and any other element throws SyntaxErrorException.
        XMLDOMUtil.iterateOverChildren(e, new ElementLambda()
        {
            @Override
            public void performOnElement(Element child) throws Exception
            {
                if (XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "component", child))
                {
                    BootstrapComponentHandler handler = new BootstrapComponentHandler(content);
                    handler.handle(child);
                }
                else if (XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "contentref", child))
                {
                    BootstrapContentRefHandler handler = new BootstrapContentRefHandler(content);
                    handler.handle(child);
                }
                else if (!XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "metadata", child))
                    throw new SyntaxErrorException(String.format("Unexpected element '%s' found, expected 'component' or 'contentref'!", child.getLocalName()));
            }
        });
    }
}
