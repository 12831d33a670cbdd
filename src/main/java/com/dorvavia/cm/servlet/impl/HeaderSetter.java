/*
 * Receives response headers as string values or date values.
 */
package com.dorvavia.cm.servlet.impl;

public interface HeaderSetter {

    void setHeader(String name, String value);

    void setDateHeader(String name, long date);

}
