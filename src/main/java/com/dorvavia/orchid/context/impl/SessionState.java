/*
 * Key-value store for one session's data, together with the session's creation date.
 */
package com.dorvavia.orchid.context.impl;

import java.util.Date;

public interface SessionState {
    public Date getCreationDate();
    
    public void setValue(String key, Object value);

    public Object getValue(String key);

    public Object removeValue(String key);
 
}
