/*
 * Holds only a class-name constant and a logger named after it; it has no methods and implements
 * no interface.
 */
package com.dorvavia.cm.xml.util.export;

import java.util.logging.Logger;

public class ContentTreeContentIdExporter
{
    @SuppressWarnings("hiding")
    protected static final String CLASS =
        ContentTreeContentIdExporter.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);
}
