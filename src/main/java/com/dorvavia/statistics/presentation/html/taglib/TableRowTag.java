/*
 * Iterates over the cells of the current row, which it takes as an Object[] from the nearest
 * ancestor loop tag of parentClass, LoopTag by default. When an id is set, the row is also stored
 * under that id in page scope. getIteratorParent returns the enclosing TableTag instead of the
 * nearest iterator.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.LoopTag;
import javax.servlet.jsp.tagext.TagSupport;

public class TableRowTag extends ArrayIteratorTag
{
    protected static final String CLASS = TableRowTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    Class parentClass = LoopTag.class;
    
    public void prepare()
    {
        LoopTag parent = (LoopTag)TagSupport.findAncestorWithClass(this, parentClass);
        
        Object[] row = (Object[]) parent.getCurrent();
        // A null row keeps the previous array. The id attribute is still set, and a null value
        // removes it.
        if(row != null)
        {
            logger.logp(Level.FINEST,CLASS,"prepare","Next row",row);
            setArray(row);
        }
        
        String id = getId();
        if(id != null)
        {
            pageContext.setAttribute(id, row, PageContext.PAGE_SCOPE);
        }
    }
    
    public IteratorTag getIteratorParent()
    {
        IteratorTag parent = (IteratorTag)TagSupport.findAncestorWithClass(this, TableTag.class);
        return parent;
    }

    /**
     * An unknown class name leaves parentClass unchanged.
     */
    public void setParentClass(String className)
    {
        try
        {
            parentClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
        }
    }
}
