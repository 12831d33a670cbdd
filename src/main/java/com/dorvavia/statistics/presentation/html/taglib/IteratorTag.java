/*
 * Adapts a java.util.Iterator to the JSTL loop. LoopTagSupport calls prepare once, where
 * subclasses supply the iterator through setIterator, then pulls items through hasNext and next.
 * getSelectedValue returns null here, meaning no selected item.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

/**
 * Base class for iterator tags over Iterator objects.
 */
public class IteratorTag
    extends LoopTagSupport
    implements IterationTag
{
    protected final static String CLASS = IteratorTag.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    Iterator iterator;

    public IteratorTag ()
    {
    }

    /**
     * Override this to do some initialization before using the tag.
     */
    public void prepare ()
        throws JspTagException
    {
    }

    public void setIterator (Iterator iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasNext ()
    {
        logger.entering(CLASS, "hasNext");
        // The iterator must be set before the loop starts, since it is dereferenced here without a
        // check.
        boolean result = iterator.hasNext();
        logger.exiting(CLASS, "hasNext", new Boolean (result));
        return result;
    }

    public Object next ()
    {
        Object result = null;
        if (iterator.hasNext()) {
            result = iterator.next();
        } else {
            // Reached only when next is called after the iterator is exhausted.
            throw new NoSuchElementException ("Trying to iterate past end of iterator");
        }
        return result;
    }

    public String getSelectedValue ()
    {
        return null;
    }         
}
