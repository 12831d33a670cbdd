/*
 * Reads request header values as strings or as date values.
 */
package com.dorvavia.cm.servlet.impl;

public interface HeaderGetter {

    public abstract String getHeader(String string);

    public abstract long getDateHeader(String string);

}
