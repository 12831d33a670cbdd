/*
 * Adapts an iterator whose elements are ModuleControl or ModuleControlProvider instances into one
 * that yields ModuleControl values, unwrapping each provider through getModuleControl as its
 * element is taken. hasNext and next go straight to the source, so this wrapper keeps no state of
 * its own.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.service.management.api.ModuleControl;
import com.dorvavia.service.management.api.ModuleControlProvider;

import java.util.Iterator;

/** Auxiliary class, from an Iterator with values of type
 * [ModuleContainer/ModuleControlProvider/ModuleControl],
 * construct an Iterator with ModuleControls. */
public class ModuleControlFromModuleContainerIterator implements Iterator
{
    protected Iterator _source;
    
	public ModuleControlFromModuleContainerIterator(Iterator source) 
	{
		_source = source;
	}
	
	public boolean hasNext() 
	{
		return _source.hasNext();
	}

	public Object next() 
    {
        return nextModuleControl();
    }

    public ModuleControl nextModuleControl()
    {
        Object obj = _source.next();
        // falls through each case.
        if (obj instanceof ModuleControl)
            return (ModuleControl) obj;
        if (obj instanceof ModuleControlProvider)
            return ((ModuleControlProvider) (obj)).getModuleControl();
        // Any element of neither type, including null, comes back as null rather than being
        // skipped.
        return null;
    }
    
	public void remove() 
	{
		throw new UnsupportedOperationException();
	}

}
