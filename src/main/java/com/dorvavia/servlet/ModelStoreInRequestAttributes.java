package com.dorvavia.servlet;

import com.dorvavia.model.ModelAttributeList;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelType;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Model store whose values are the wrapped request's attributes; the model type arguments are
 * ignored and nothing is cached.
 */
public class ModelStoreInRequestAttributes
    implements ModelStore, ModelAttributeList
{
    protected HttpServletRequest _request;
    
    public ModelStoreInRequestAttributes(HttpServletRequest request)
    {
        this._request = request;
    }
    
    public String toString()
    {
        return this.getClass().getName();
    }
    
    /**
     * gets an attribute from the model.
     * @param modelType the modeltype of the parent object (map or bean) 
     * @param name the attribute name.
     * @param valueModelType (optional, null if no modeltype available)
     */
    public Object getAttribute(ModelType modelType, String name, ModelType valueModelType)
    {
        return _request.getAttribute(name);
    }

    /**
     * Sets an attribute in the model.
     * @param modelType the modeltype of the parent object (map or bean) 
     * @param name the attribute name.
     * @param value the value.
     * @param valueModelType (optional, null if no modeltype available)
     */
    public void setAttribute(ModelType modelType, String name, Object value, ModelType valueModelType)
    {
        // Per the servlet spec, setting a null value removes the attribute.
        _request.setAttribute(name, value);
    }

    /** 
     * Gets the attribute names.
     * @return the attribute names.
     */
    public String[] getAttributeNames()
    {
        ArrayList arr = new ArrayList();
        Enumeration e = _request.getAttributeNames();
        while(e.hasMoreElements())
        {
            arr.add(e.nextElement());
        }
        // Returns a snapshot of the names at call time; attributes added later are not in it.
        return (String[])arr.toArray(new String[] {});
    }
    
    /**
     * Does nothing; request attributes are left untouched.
     */
    public void clear()
    {
    }
    
    public boolean isChildStore()
    {
        return true;
    }
}
