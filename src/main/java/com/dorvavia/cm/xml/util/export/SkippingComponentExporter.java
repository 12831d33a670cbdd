/*
 * exportComponent has an empty body, so any component routed to this exporter is left out of the
 * exported XML. The method is final, so subclasses cannot add output.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class SkippingComponentExporter implements ComponentExporter
{

    protected static final String CLASS = SkippingComponentExporter.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    public final void exportComponent(Element contentElement, String group, String name, ContentRead contentRead)
    {
    }
}
