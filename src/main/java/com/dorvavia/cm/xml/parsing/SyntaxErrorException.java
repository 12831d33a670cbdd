package com.dorvavia.cm.xml.parsing;

import com.dorvavia.util.impl.XMLDOMUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Thrown when import XML does not follow the expected syntax. Unchecked: handlers throw it from
 * methods that declare no checked exceptions, and their callers catch it as an XML error.
 */
public class SyntaxErrorException extends XMLDOMUtil.XMLException
{
    private static final long serialVersionUID = 1L;

    public SyntaxErrorException(String message)
    {
        super(message);
    }

    public SyntaxErrorException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The message names the offending element by its path from the document root.
     */
    public SyntaxErrorException(String message, Element element)
    {
        super(message + " (in " + path(element) + ")");
    }

    static String path(Node node)
    {
        if (node == null) {
            return "unknown element";
        }
        StringBuffer path = new StringBuffer();
        for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            path.insert(0, "/" + n.getNodeName());
        }
        return path.toString();
    }
}
