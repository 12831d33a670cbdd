package com.dorvavia.service.cm.throttle;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link CallIdentifer} which allows annotating how collating calls 
 * should be detected.
 * <p>
 * Example of some service interface with annotations:
 * <p>
 * public interface AnnotatedService {<br>
 * &#09;void getValue(@KeyAnnotation Object key);<br>
 * }
 * <p>
 * Just add the {@link KeyAnnotation} to each method parameter which is used to generate a unique key.
 * 
 */
public class AnnotatedCallIdentifier implements CallIdentifer
{
    /**
     * Maps each annotated method to the index of its key parameter. Methods without a key
     * parameter are absent.
     */
    private Map<Method,Integer> keyArguments = new HashMap<Method,Integer>();

    /**
     * Must run before id is called. Only public methods, which is what getMethods returns, are
     * scanned.
     */
    public void init(Class<?> serviceInterface)
    {
        for (Method method : serviceInterface.getMethods()) {
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < annotations.length; ++i) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation.annotationType() == KeyAnnotation.class) {
                        // If several parameters carry the annotation, the last index wins, so only
                        // one argument forms the key.
                        keyArguments.put(method, i);
                    }
                }
            }
        }
    }

    /**
     * Return the key object for particular invocation of a method
     * on the wrapped service instance.
     */
    public Object id(Method method, Object[] arguments)
    {
        Integer keyArgument = keyArguments.get(method);
        // An unannotated method yields null, so its calls are never grouped.
        if (keyArgument == null) {
            return null;
        }
        // A null argument also yields null and disables grouping for that call.
        return arguments[keyArgument]; 
    }
}
