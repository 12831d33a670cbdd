/*
 * JSTL loop tag that walks an Object array given through setArray. LoopTagSupport drives it by
 * calling prepare once, then hasNext and next for each item. currentIndex holds the next position,
 * and maxLength caps how many items are handed out.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import java.util.NoSuchElementException;
import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

public class ArrayIteratorTag
    extends LoopTagSupport
    implements IterationTag
{
    protected final static String CLASS = ArrayIteratorTag.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    Object[] array;
    int currentIndex;
    /**
     * Caps the items served: with an array of 10 and maxLength 3, hasNext turns false after
     * indexes 0, 1 and 2.
     */
    int maxLength = Integer.MAX_VALUE;
    
    public ArrayIteratorTag ()
    {
    }

    /**
     * Override this to do some initialization before using the tag.
     */
    public void prepare ()
        throws JspTagException
    {
    }

    public void setArray (Object value)
    {
        logger.entering(CLASS, "setArray", 
                        new Object[] {value});
        try {
            // The value must be an Object array; a primitive array such as int[] fails this cast.
            Object[] array = (Object[]) value;
            logger.entering(CLASS, "setArray", array);

            this.array = array;
            // Resetting the index makes a reused tag start again at the first element.
            currentIndex = 0;
            logger.exiting(CLASS, "setArray");
        } finally {
            logger.exiting(CLASS, "setArray", array);
        }
    }

    public boolean hasNext ()
    {
        logger.entering(CLASS, "hasNext");
        // A null array gives an empty loop instead of an error.
        boolean result = array != null && currentIndex < array.length && currentIndex < maxLength;
        logger.exiting(CLASS, "hasNext", new Boolean (result));
        return result;
    }

    public Object next ()
    {
        Object result = null;
        if (hasNext()) {
            result = array[currentIndex++];
        } else {
            throw new NoSuchElementException ("Trying to access index " + currentIndex + " in " + array);
        }
        return result;
    }

    public String getSelectedValue ()
    {
        return null;
    }  

    public void setMaxLength (int length)
    {
        this.maxLength = length;
    }
}
