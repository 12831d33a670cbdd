/*
 * Base for tags that act on the current item of an enclosing iterator tag. getCurrent finds the
 * nearest ancestor of parentClass and asks it for its current item. prepare can publish that item
 * in page scope under the tag id.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import java.util.logging.Logger;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base class for tags that work on the current item
of the ArrayIteratorTag parent.
 */
public class ArrayItemTag extends BodyTagSupport
{
    protected static final String CLASS = CategoryTag.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Ancestor type to search for, changeable through setParentClass; getIteratorParent casts the
     * found ancestor to ArrayIteratorTag, so this must name that class or a subclass.
     */
    Class parentClass = ArrayIteratorTag.class;

    public void setParentClass (Class theClass)
    {
        parentClass = theClass;
    }
    
    /**
     * Override this to do some initialization before using the tag.
     */
    public void prepare ()
    {
        String id = getId();
        if (id != null) {
            pageContext.setAttribute(id, getCurrent(), 
                                     PageContext.PAGE_SCOPE);
        }
    }

    public ArrayIteratorTag getIteratorParent ()
    {
        ArrayIteratorTag parent = (ArrayIteratorTag) TagSupport.findAncestorWithClass (this, parentClass);
        return parent;
    }

    public Object getCurrent ()
    {
        Object current = null;
        ArrayIteratorTag parent = getIteratorParent ();
        // With no matching ancestor the result stays null, so callers see no item rather than an
        // error.
        if (parent != null) {
            current =  parent.getCurrent ();
        }
        return current;
    }


}
