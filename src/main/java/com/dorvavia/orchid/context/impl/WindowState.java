/*
 * Key-value store for one window's data, identified by a window id and carrying its creation date.
 */
package com.dorvavia.orchid.context.impl;

import java.util.Date;

public interface WindowState {

    public String getWindowId();

    public void setValue(String key, Object value);

    public Object getValue(String key);

    public Object removeValue(String key);

    public Date getCreationDate();

}
