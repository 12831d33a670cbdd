/*
 * Finds or creates the single metadata child, in the export namespace, of a content element.
 * Callers can then add metadata without first checking whether the element exists.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class XMLExportUtil {
  protected static final String CLASS = XMLExportUtil.class.getName();
  protected static Logger logger = Logger.getLogger(CLASS);

  public static Element getMetadataElement(Element contentElement) {
    Element metadataElement = XMLDOMUtil.extractSingleChildNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
        "metadata", contentElement);
    if(metadataElement == null) {
        metadataElement = contentElement.getOwnerDocument().createElementNS(
            "http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
        // The new element goes before the current last child, so the element that ends the content
        // stays last. If there are no children, insertBefore with null simply appends.
        contentElement.insertBefore(metadataElement, contentElement.getLastChild());
    }
    return metadataElement;
  }

}
