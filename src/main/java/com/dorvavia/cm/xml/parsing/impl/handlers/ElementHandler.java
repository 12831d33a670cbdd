/*
 * Contract for handlers that each process one DOM element.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import org.w3c.dom.Element;

public interface ElementHandler {
	void handle(Element element) throws Exception;
}
