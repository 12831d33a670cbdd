/*
 * Contract for serializing a DOM node as text onto a Writer.
 */
package com.dorvavia.cm.webservice.xml;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Node;

public interface DocumentWriter {
  public void writeNode(Node node, Writer writer) throws IOException;
}
