/*
 * Evaluates a BeanShell script and turns its result into a Java Class, giving null instead of
 * failing for empty scripts, non-class results or evaluation errors.
 */
package com.dorvavia.siteengine.script.beanshell;

import bsh.ClassIdentifier;
import bsh.Interpreter;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BeanshellClassService
{
    private static final Logger LOG = LogUtil.getLog();

    public Class getClass(String beanShellScript)
    {
        Object object = null;
        try
        {
            Interpreter interpreter = new Interpreter();

            // A null or empty script returns null before anything is evaluated.
            if ( beanShellScript == null || beanShellScript.length() <= 0 )
            {
                return null;
            }


            object = interpreter.eval(beanShellScript);

            Class cl = null;
            
            // A ClassIdentifier result is resolved through its target class, and a Class result is
            // used as it is. Any other value, including null, leaves cl null.
            if (object instanceof ClassIdentifier)
            {
                ClassIdentifier ci = (ClassIdentifier)object;
                cl = ci.getTargetClass();
            }
            else if (object instanceof Class)
            {
                cl = (Class)object;
            }

            if (cl == null)
            {
                return null;
            }

            return cl;
        } catch (Exception e)
        {
            // Each exception, evaluation errors included, is logged as a warning and turned into a
            // null result.
            LOG.log( Level.WARNING, "Could not instantiate object from BeanShell code.", e );
            return null;
        }
    }
}
