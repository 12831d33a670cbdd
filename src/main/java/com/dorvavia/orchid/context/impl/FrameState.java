/*
 * Per-frame state store holding a numeric id, a name, and values keyed by string id.
 */
package com.dorvavia.orchid.context.impl;

public interface FrameState {
    long getFrameId();
    
    void setValue(String id, Object value);
    Object getValue(String id);
    Object removeValue(String id);
    String getName();
}
