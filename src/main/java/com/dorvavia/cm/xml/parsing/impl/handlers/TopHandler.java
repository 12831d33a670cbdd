/*
 * Dispatches top-level import elements. A batch element may switch the importer's user, then
 * passes each child back to this same handler and commits the importer. A content element goes to
 * the ContentHandler that init fetched from the importer, and anything else is reported as
 * unknown. init must run before handle, because handle uses the parser, importer and content
 * handler fields that init fills. Exceptions are logged and rethrown unchanged.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class TopHandler
    implements ElementHandler, RegisteredHandler
{
    protected final static String CLASS = TopHandler.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    XMLParser parser;
    XMLImporter importer;
    ContentHandler contentHandler;

    public void init(XMLImporter ud)
        throws NoSuchMethodException, InstantiationException, 
               IllegalAccessException, InvocationTargetException
    {
        parser = ud.parser();
        importer = ud;

        contentHandler = (ContentHandler) ud.getHandler(ContentHandler.class);
    }

    public void handle(Element e)
        throws Exception
    {
        logger.entering(CLASS, "handle", new Object[] {e});
        try {
            if(XMLParser.checkElement("batch", e))
            {
                String username = e.getAttribute("username");
                // A missing attribute reads as an empty string, so the user changes only when a
                // username is given.
                if(username.length() > 0)
                    importer.setUser(username, e.getAttribute("password"));
                
                // If a child or the commit throws, this push is never matched by the pop.
                parser.pushBatchExternalIds();            

                XMLParser.handleChildren(this, e);
                importer.commit();

                parser.popBatchExternalIds();
            }
            else if(XMLParser.checkElement("content", e))
            {
                XMLParser.handle(contentHandler, e);
            }
            else
            {
                XMLParser.unknownNode(CLASS, e);
            }
        } catch (Exception e1) {
            logger.throwing(CLASS, "handle", e1);
            throw e1;
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }
}
