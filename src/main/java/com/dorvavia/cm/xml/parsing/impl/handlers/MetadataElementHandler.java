/*
 * Walks the children of a metadata element and applies each to the given Content. "component"
 * children go to the MetaDataComponentHandler fetched from the importer's handler registry in
 * init. "contentref" children are rejected with UnsupportedOperationException, and other child
 * elements are skipped without error.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class MetadataElementHandler implements RegisteredHandler
{
    protected static final String CLASS = ContentHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    XMLImporter importer;
    MetaDataComponentHandler componentHandler;
    
    public void init(XMLImporter importer) 
    	throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {   	
		// init must run before handle; otherwise componentHandler is null and the first component
		// child fails.
		componentHandler = (MetaDataComponentHandler) importer.getHandler(MetaDataComponentHandler.class);
    }

    public void handle (final Element element, final Content content) throws Exception
    {
        XMLDOMUtil.iterateOverChildren(element, new ElementLambda() {

            public void performOnElement(final Element child) throws Exception {
                handleChild(child, content);                
            }
        });
    }

    public void handleChild(Element child, Content content) throws Exception 
    {
        logger.entering(CLASS, "handleChild", new Object[] {child, content});
        try {
            // Element names are tested in order; a child matching neither name falls through
            // without logging or error.
            if (XMLParser.checkElement("component", child)) {
                componentHandler.handle(child, content);
            }
            else if (XMLParser.checkElement("contentref", child)) {
            	throw new UnsupportedOperationException("Can not set references on ContentMetaData since 9.6");
            }
        }
        finally {
            logger.exiting(CLASS, "handleChild");
        }
    }
}
