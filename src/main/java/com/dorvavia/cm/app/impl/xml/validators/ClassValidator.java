/*
 * Loads a class by name through the thread context class loader and checks that it is a subtype of
 * one of the accepted classes and has exactly one public constructor. checkClass runs these steps
 * in that order. A class that cannot be found either fails validation or, when it is not required,
 * only logs a warning and skips the remaining checks.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class validator check if a java class is available on the system
 * and is asignable to certain class or interface. 
 *
 */
public class ClassValidator {
	
    /**
     * Used both as the logger name and as the source class recorded in each log record.
     */
    protected static final String CLASS = ClassValidator.class.getName();
    
    protected static final Logger logger =
        Logger.getLogger(CLASS);	
	
    public void checkClass(
    	String className,
    	Class acceptedClass, 
    	boolean required) 
    throws Exception
    {
        // Wraps the single accepted class in an array so both overloads share one code path.
        checkClass(className, new Class[] { acceptedClass }, required);
    }

    void assertAcceptedClass(Class candidate, Class[] acceptedClasses) 
    throws SyntaxErrorException {
        boolean isAcceptedClass = false;
        
        for (int i = 0; i < acceptedClasses.length; i++)
        {
            // isAssignableFrom accepts the class itself, its subclasses and its implementers; one
            // match among the accepted classes is enough.
            if (acceptedClasses[i].isAssignableFrom(candidate))
            {
                isAcceptedClass = true;
                break;
            }
        }
        
        if (!isAcceptedClass)
        {
            throw new SyntaxErrorException(
                "Class " + candidate.getName() + 
                " is not instance of " + getClassString(acceptedClasses));
            
        }
    }

    void assertCorrectConstructors(Class clazz) {
        // getConstructors counts only public constructors, so a class with one public and one
        // private constructor passes, while zero or two public ones fail.
        if (clazz.getConstructors().length != 1)
        {
            throw new SyntaxErrorException(
                "Class " + clazz.getName() + 
                " does not have exactly one constructor.");
        }
    }

    public Class verifyClassExistence(String className, boolean isRequired)
    throws SyntaxErrorException 
    {
        try
        {
            // Passing true runs the class's static initializers during the check, and the context
            // class loader makes the result depend on the calling thread.
            return Class.forName(className,
                true, 
                Thread.currentThread().getContextClassLoader());
        }
        catch (SyntaxErrorException see)
        {
            throw see;
        }
        catch (ClassNotFoundException cnfe)
        {
            // Required and optional classes differ only in the log text and in whether the method
            // throws or returns null.
            if (isRequired)
            {
                logger.logp(
                    Level.WARNING,
                    CLASS,
                    "checkClass",
                    "Class " + className + 
                    " was not found in importer classpath. ");
                
                throw new SyntaxErrorException(
                    "Class " + className + 
                    " was not found in importer classpath.");
            }
            else
            {
                logger.logp(
                    Level.WARNING,
                    CLASS,
                    "checkClass",
                    "Class " + className + 
                    " was not found in importer classpath. "
                    + "This is not required, but make sure it is present in the webapp.");
                
                // Null tells checkClass to skip the assignability and constructor checks.
                return null;
            }
        } 
        catch (UnsupportedClassVersionError e)
        {
            throw new SyntaxErrorException(
                "Class " + className +
                " was compiled with an incompatible java compiler version");
        }
    }

    public void checkClass(
            String className, Class[] acceptedClasses, boolean required)
        throws Exception
        {
            Class clazz = verifyClassExistence(className, required);
            
            if (clazz != null) {
                assertAcceptedClass(clazz, acceptedClasses);
                assertCorrectConstructors(clazz);
            }
        }
    
    
    public String getClassString(Class[] classes) 
    {
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < classes.length; i++)
        {
            buf.append(classes[i].getName());
            
            // For {String, Integer} this gives "java.lang.String, or java.lang.Integer"; an empty
            // array gives an empty string.
            if ( (i+1) < classes.length )
            {
                buf.append(", or ");
            }
        }
        
        return buf.toString();
    }
}
