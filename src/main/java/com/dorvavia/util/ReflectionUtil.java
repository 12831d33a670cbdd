/*
 * Static reflection helpers that collect public methods by name, read and write fields of any
 * visibility up the class hierarchy, and create instances from a class name. setField and getField
 * both rely on findAccessibleField, which walks from the object's runtime class toward Object and
 * opens the first matching field. createInstance logs reflection failures and returns null instead
 * of throwing them.
 */
package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for reflection.
 */
@PublicApi
public class ReflectionUtil {

    protected static final String CLASS = ReflectionUtil.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Utility method to find all methods with a specific name.
     * 
     * @param methodName
     *            Method name to search for.
     * @param theClass
     *            Class to find the methods in.
     * @return all methods with the given name.
     */
    public static Method[] findMethodsWithName(String methodName,
            Class theClass) {
        Method[] result = null;
        Method[] methods = null;
        logger.entering(CLASS, "findMethodsWithName", new Object[] {
                methodName, theClass });
        try {
            List methodsFound = new LinkedList();
            // getMethods includes inherited public methods, so a name overloaded across a class
            // and its superclasses gives one array entry per signature.
            methods = theClass.getMethods();
            Method methodFound = null;
            if (methods.length > 0) {
                for (int method = 0; method < methods.length; method++) {
                    methodFound = methods[method];
                    if (methodFound.getName().equals(methodName)) {
                    	if (!Modifier.isPublic(methodFound.getModifiers()))
                    	{
                            logger.logp(Level.SEVERE, CLASS,
                                    "findMethodsWithName",
                                    "Method found was not public!");
                    	}
                    	else
                    	{
                            methodsFound.add(methodFound);
                    	}
                    }
                }
            }
            logger.logp(Level.FINEST, CLASS, "findMethodsWithName", "Length: "
                    + methodsFound.size());
            // When nothing matches, the result is a zero-length array rather than null.
            result = (Method[]) methodsFound.toArray(new Method[0]);
        } finally {
            logger.exiting(CLASS, "findMethodsWithName", result);
        }
        return result;
    }

    /**
     * Finds a field in an object and makes it accessible.
     */
    public static Field findAccessibleField(Object object,
            String fieldName) throws NoSuchFieldException {
        Field field = null;

        // The walk starts at the runtime class, so a field declared in a subclass shadows a
        // same-named field in a superclass, and the first match wins.
        for (Class currentClass = object.getClass(); currentClass != null; 
            currentClass = currentClass.getSuperclass()) {

            try {
                field = currentClass.getDeclaredField(fieldName);
                // Opening access lets setField and getField work on private and protected fields
                // as well.
                field.setAccessible(true);
                break;
            } catch (NoSuchFieldException e) {
                // try again with superclass
            }
        }

        // field is still null here only when no class from the runtime class up to Object declares
        // the name.
        if (field == null) {
            throw new NoSuchFieldException("Class " +
                    object.getClass().getName() +
                    " has no field named " + fieldName);
        } 
        return field;
    }
    
    public static void setField(Object object, String fieldName, Object value)
        throws NoSuchFieldException, IllegalAccessException {    
        
        Field field = findAccessibleField(object, fieldName);
        
        // Field.set throws IllegalArgumentException when value does not fit the field's type.
        field.set(object, value);
    }
    
    public static Object getField(Object object, String fieldName)        
        throws NoSuchFieldException, IllegalAccessException {    
    
        Field field = findAccessibleField(object, fieldName);
        
        return field.get(object);
    }
    
    /**
     * Loads the class by name, optionally checks that it is a subtype of superClass, then invokes
     * the public constructor whose parameter types exactly equal types, passing args.
     */
    public static Object createInstance(String className, Class superClass,
            Class[] types, Object[] args) {
        Object retVal = null;
        try {
            Class theClass = Class.forName(className);
            // A null superClass skips the check; the ClassCastException is not caught below, so
            // unlike the reflection errors it reaches the caller.
            if (superClass != null && !superClass.isAssignableFrom(theClass)) {
                throw new ClassCastException("Class " + className +
                        " does not extend " + superClass.getName());
            }
            // Matching is exact, so types {String.class} finds only a public constructor declared
            // as taking a String, not one taking Object.
            Constructor constructor = theClass.getConstructor(types);
            retVal = constructor.newInstance(args);
        }
        catch (ClassNotFoundException cnfe) {
            logger.logp(Level.SEVERE, CLASS, "createInstance",
                    "Could not create instance.", cnfe);
        }
        catch (NoSuchMethodException nsme) {
            logger.logp(Level.SEVERE, CLASS, "createInstance",
                    "Could not create instance.", nsme);
        }
        catch (InvocationTargetException ite) {
            logger.logp(Level.SEVERE, CLASS, "createInstance",
                    "Could not create instance.", ite);
        }
        catch (InstantiationException ie) {
            logger.logp(Level.SEVERE, CLASS, "createInstance",
                    "Could not create instance.", ie);
        }
        catch (IllegalAccessException iae) {
            logger.logp(Level.SEVERE, CLASS, "createInstance",
                    "Could not create instance.", iae);
        }
        catch (SecurityException se) {
            logger.logp(Level.SEVERE, CLASS, "createInstance",
                    "Could not create instance.", se);
        }
        // null means a failure that was logged, and the caller cannot tell which step failed.
        return retVal;
    }
}
