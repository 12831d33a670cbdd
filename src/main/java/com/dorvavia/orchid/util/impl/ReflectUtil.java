/*
 * Creates an OWidget from a fully qualified class name by loading the class, finding its public
 * no-argument constructor and invoking it. Any checked failure on the way is rethrown as an
 * OrchidException that names the class and keeps the original exception as its cause.
 */
package com.dorvavia.orchid.util.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.widget.OWidget;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Utility class used to handle reflection.
 */
public class ReflectUtil
{

    public static OWidget createWidget (String widgetClassName)
    	throws OrchidException
    {
      Class widgetClass = null;
        
    	try {
    		widgetClass = Class.forName (widgetClassName);
    	}
    	catch (ClassNotFoundException e) {
    		throw new OrchidException ("No class " + widgetClassName, e);
    	}
        
    	if (widgetClass == null)
    		throw new OrchidException ("Could not find class " + widgetClassName);
        
    	Constructor widgetConstructor = null;
        
    	try {
    		// getConstructor() finds only a public constructor that takes no parameters, so a
    		// class without one fails here with NoSuchMethodException.
    		widgetConstructor = widgetClass.getConstructor ();
    	}
    	catch (SecurityException e) {
    		throw new OrchidException ("No constructor(tree) for class " + widgetClassName, e);
    	}
    	catch (NoSuchMethodException e) {
    		throw new OrchidException ("No constructor(tree) for class " + widgetClassName, e);
    	}
        
    	if (widgetConstructor == null)
    		throw new OrchidException ("Could not find constructor(tree) for class " + widgetClassName);
        
    	OWidget widget = null;
        
    	try {
    		Object [] parameters = new Object [0];
    		// The empty array matches the no-argument constructor; if the new object is not an
    		// OWidget, the cast throws ClassCastException, which is not wrapped.
    		widget = (OWidget)widgetConstructor.newInstance (parameters);
    	} 
    	catch (IllegalAccessException e) {
    		throw new OrchidException ("Could not create new " + widgetClassName, e);
    	}
    	catch (InstantiationException e) {
    		throw new OrchidException ("Could not create new " + widgetClassName, e);
    	}
    	catch (IllegalArgumentException e) {
    		throw new OrchidException ("Could not create new " + widgetClassName, e);
    	}
    	catch (InvocationTargetException e) {
    		// This means the constructor itself threw; that exception is reachable through the
    		// cause.
    		throw new OrchidException ("Could not create new " + widgetClassName, e);
    	}
		
    	if (widget == null)
    		throw new OrchidException ("Could not create top widget of"
    		+ "class " + widgetClassName);
		
    	return widget;
    }

}
