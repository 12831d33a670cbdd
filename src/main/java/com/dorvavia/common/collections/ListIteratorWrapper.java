package com.dorvavia.common.collections;

import java.util.ListIterator;

/**
 * A list iterator wrapper that can be subclassed in order to implement any
 * features the iterator itself may need. Simply modify the methods in the
 * subclass.
 * 
 * <h3>Example</h3>
 * 
 * Example of a wrapped list iterator that only decorates
 * {@link java.util.Iterator#remove()} and
 * {@link ListIterator#add(Object)}.
 * 
 * <code>
 * class RequirePrecondition<E> extends ListIteratorWrapper<E> {
 *     
 *     RequirePrecondition(ListIterator<E> iterator) {
 *   	  super(iterator);
 *     }
 * 
 * 	   public void add(E e) {
 *         if (/* some precondition * / true)
 *     	      super.add(e);
 *     }
 * 
 *     public void remove() {
 *    	  if (/* some precondition * / true)
 *    		  super.remove();
 *     }
 * }
 * </code>
 */
public class ListIteratorWrapper<E> extends IteratorWrapper<E> implements
	ListIterator<E>
{
    
    /**
     * Typed reference for the list-only calls. It hides the inherited field of the same name.
     */
    protected final ListIterator<E> _iterator;

    /** Initialize this list iterator wrapper. */
    public ListIteratorWrapper(ListIterator<E> iterator) {
        // Both fields hold the same iterator, so calls through either one move the same cursor.
        super(iterator);
        _iterator = iterator;
    }

    public void add(E e) {
        _iterator.add(e);
    }

    public boolean hasPrevious() {
        return _iterator.hasPrevious();
    }

    public int nextIndex() {
        return _iterator.nextIndex();
    }

    public E previous() {
        return _iterator.previous();
    }

    public int previousIndex() {
        return _iterator.previousIndex();
    }

    public void set(E e) {
        _iterator.set(e);
    }
}
