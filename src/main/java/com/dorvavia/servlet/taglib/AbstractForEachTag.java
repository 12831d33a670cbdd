package com.dorvavia.servlet.taglib;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

/**
 * Abstract implementation of a tag that iterates objects. This tag wraps
 * the <code>LoopTagSupport</code> class. To implement a for each loop
 * for a collection (or an iterator), extend this class and
 * implement the <code>getIterator</code> abstract method.
 */

@PublicApi
public abstract class AbstractForEachTag extends LoopTagSupport {
    private static final Logger logger =
        Logger.getLogger(AbstractForEachTag.class.getName());

    private Iterator iterator;
    private String var;
    
    protected void prepare() throws JspTagException {
        // Without a var only a warning is logged and no iterator is obtained, so hasNext() is
        // false and the body never runs.
        if (var == null) {
            logger.log(Level.WARNING, "No variable specified.");
            return;
        }
        
        try {
            // A failure here is logged rather than rethrown, so the loop silently runs zero times.
            iterator = getIterator();
        } catch (JspTagException e) {
            logger.log(Level.WARNING, "Preparing the loop failed: " +
                    e.getMessage(), e);
        }
    }    

    /**
     * @return the iterator the for-each implementation
     * will iterate. 
     */
    protected abstract Iterator getIterator() throws JspTagException;

    protected Object next() throws JspTagException {
        Object o = wrap(iterator.next());
        // Each element, after wrap(), is exposed in page scope under the var name for the body to
        // read.
        pageContext.setAttribute(var, o);
        
        return o;
    }
        
    /**
     * Hook for subclasses to convert elements before exposure; returns them unchanged by default.
     */
    protected Object wrap(Object object) {
        return object;
    }
    
    protected boolean hasNext() throws JspTagException {
        if (iterator == null) {
            return false;
        }
        
        return iterator.hasNext();
    }
        
    public void doFinally() {
        super.doFinally();
        if (var != null) {
            // Clears the page attribute so the last element is not visible after the tag ends.
            pageContext.setAttribute(var, null);
        }
    }
            
    public void setVar(String var) {
        this.var = var;
    }
}
