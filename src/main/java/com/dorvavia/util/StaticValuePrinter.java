package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * This class will find the actual name of a public static variable.
 * For example, in
 *  public static int TEST = 1;
 *  StaticValuePrinter svp = new StaticValuePrinter(TestClass.class, "TE");
 *  // This will return "TEST".
 *  String name = svp.getName(TEST);
 *
 * This is useful when you want to print values of statics from a few
 * constant classes.
 */
@PublicApi
public class StaticValuePrinter 
{    
    protected final Class _class;
    protected final String _prefix;

    public StaticValuePrinter(Class sClass)
    {
        this(sClass, "");
    }

    public StaticValuePrinter(Class sClass, String prefix)
    {
        _class = sClass;
        _prefix = prefix;
    }
    
    public String getName(Object val)
    {
	return getName(_class, _prefix, val);
    }

    public String getName(String prefix, Object val)
    {
	return getName(_class, prefix, val);
    }

    public static String getName(Class sClass, String prefix, Object val)
    {
	try {
	    Field[] fields = sClass.getDeclaredFields();
	    for (int f = 0; f < fields.length; f++){
		if ((fields[f].getModifiers() & Modifier.STATIC) > 0 &&
		    (fields[f].getModifiers() & Modifier.PUBLIC) > 0 &&
		    fields[f].getName().startsWith(prefix) &&
		    fields[f].get(null) != null &&
		    fields[f].get(null).equals(val)) {
		    return fields[f].getName();
		}
	    }
	} catch (IllegalAccessException iae) {
	    throw new RuntimeException("This should never occur!", iae);
	}
	return "No name found for value (" + val + ")";	
    }
}
