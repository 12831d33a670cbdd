/*
 * Wraps a reflective method call so that it runs only when get or eval reaches doEval through
 * LazyEvalBase. The constructor checks the arguments against the method's parameter types up
 * front, so a mismatch fails at construction instead of at invocation. doEval then invokes the
 * method on the stored bean with the stored arguments.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Invokes a method lazily.
 */
@PublicApi
public class LazyEvalInvoke extends LazyEvalBase
{
    protected Method _method;

    protected Object _bean;

    protected Object[] _args;

    public LazyEvalInvoke(final Method m, final Object bean)
    {
        // A null args array is accepted only when the method takes no parameters.
        this(m, bean, null);
    }

    public LazyEvalInvoke(final Method m, final Object bean,
            final Object[] args, final boolean rememberValue)
    {
        super(rememberValue);
        final Class[] parameterTypes = m.getParameterTypes();
        if (args == null && parameterTypes.length != 0)
            throw new IllegalArgumentException("Args: '"+args +"' must match parameterTypes: '"+Arrays.asList(parameterTypes)+"'");
        if (args != null && args.length != parameterTypes.length)
            throw new IllegalArgumentException("Args: '"+Arrays.asList(args) +"' does not match: '"+Arrays.asList(parameterTypes)+"'");
        for (int i = 0; i < parameterTypes.length; i++) {
            // Primitive parameter types never pass isInstance, so for them only a null argument is
            // rejected, and any non-null value, such as an Integer for an int, passes this check.
            // Reference parameters reject a non-null argument of the wrong class but accept null.
            if ( ( !parameterTypes[i].isInstance( args[i] ) )
                 && ( ( !parameterTypes[i].isPrimitive() && args[i] != null ) ||
                      ( parameterTypes[i].isPrimitive() && args[i] == null ) ) ) {
                throw new IllegalArgumentException( "Argument["+ i +"]: '"+ ( args[i]!=null?args[i].getClass():args[i] ) +"' does not match requiredParameter[" + i + "]: '"+parameterTypes[i]+"'");
            }            
        }

        _method = m;
        _bean = bean;
        _args = args;
    }
    
    public LazyEvalInvoke(final Method m, final Object bean,
            final Object[] args)
    {
        this(m, bean, args, true);
    }

    public Object doEval()
    {
        try {
            return _method.invoke(_bean, _args);
        } catch (InvocationTargetException e) {
            // rethrow underlying exception
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
