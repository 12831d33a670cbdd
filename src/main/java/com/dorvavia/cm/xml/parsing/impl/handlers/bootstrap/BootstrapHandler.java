/*
 * Parses the root bootstrap element. Each child must be a content element in the bootstrap
 * namespace; each one is parsed by its own BootstrapContentHandler and collected in order.
 * getParsedContent returns what has been collected so far as a new array.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers.bootstrap;

import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.bootstrap.BootstrapContent;
import com.dorvavia.cm.xml.parsing.impl.handlers.ElementHandler;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Parses bootstrap document elements and collects the parsed content.
 */
public class BootstrapHandler extends BootstrapBaseHandler implements ElementHandler
{
    /**
     * This list accumulates across calls to handle, so one handler used on two documents returns
     * the content of both.
     */
    private List<BootstrapContent> parsed = new ArrayList<BootstrapContent>();

    public BootstrapContent[] getParsedContent()
    {
        return parsed.toArray(new BootstrapContent[0]);
    }

    @Override
    public void handle(Element e) throws Exception
    {
        if(!XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "bootstrap", e))
            throw new SyntaxErrorException(String.format("Expected tag 'bootstrap' but found '%s'!", e.getLocalName()));

        XMLDOMUtil.iterateOverChildren(e, new ElementLambda()
        {
            @Override
            public void performOnElement(Element child) throws Exception
            {
                // Any other child throws SyntaxErrorException, and content parsed before it stays
                // in the list.
                if(!XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "content", child))
                    throw new SyntaxErrorException(String.format("Only 'content' tags are allowed in element 'bootstrap', but found '%s'!", child.getLocalName()));

                BootstrapContentHandler handler = new BootstrapContentHandler();
                handler.handle(child);
                parsed.add(handler.getParsedContent());
            }
        });
    }
}
