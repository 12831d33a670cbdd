package com.dorvavia.model.json;

/**
* Does nothing; only extended by the debug state.
*/
public class ModelJSONContextState 
{
    public String getPath() { return null; }
    public void enter(String name, WrappedModel wm) {}
    public void leave(String name) {}
}
