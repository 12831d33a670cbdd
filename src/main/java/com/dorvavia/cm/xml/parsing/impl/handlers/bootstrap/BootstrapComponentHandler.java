/*
 * Turns one component element of the bootstrap namespace into a group, name and text value, which
 * it adds to the BootstrapContent given at construction.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers.bootstrap;

import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.bootstrap.BootstrapContent;
import com.dorvavia.cm.xml.parsing.impl.handlers.ElementHandler;
import com.dorvavia.util.impl.XMLDOMUtil;

import org.w3c.dom.Element;

public class BootstrapComponentHandler extends BootstrapBaseHandler implements ElementHandler
{
    private final BootstrapContent contentData;

    public BootstrapComponentHandler(BootstrapContent content)
    {
        contentData = content;
    }

    @Override
    public void handle(Element e) throws Exception
    {
        // Any other element fails with SyntaxErrorException; the group and name attributes and a
        // text value are all required, so a missing one also throws before anything is added.
        if(!XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/bootstrap/xml", "component", e))
            throw new SyntaxErrorException(String.format("Expected tag 'component' but found '%s'!", e.getLocalName()));

        String group = getRequiredAttribute(e, "group");
        String name = getRequiredAttribute(e, "name");
        String value = getRequiredTextValue(e);

        contentData.addComponent(group, name, value);
    }
}
