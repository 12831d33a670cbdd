package com.dorvavia.util.impl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
   Base class for lambda abstractions.
   This manifestation doesn't really implement lambdas,
   but its occasionally useful.
*/

public abstract class Lambda {
	
	  protected static final String CLASS = Lambda.class.getName();
	    protected static Logger logger = Logger.getLogger(CLASS);

    abstract public void perform(Object object) throws Exception;

    /**
       Destructive mapping.
       Performs operation on each element in sequence
       and then removes it.
       Returns an empty list.
     */
    public List destructiveMap(Iterator sequence) throws Exception {
        // Nothing is ever added, so the returned list is always empty.
        List result = new LinkedList();
        while(sequence.hasNext()) {
            Object object = sequence.next();
            // If perform throws, the current and remaining elements are left in the sequence. The
            // iterator must support remove().
            perform(object);
            sequence.remove();
        }
        return result;
    }
}
