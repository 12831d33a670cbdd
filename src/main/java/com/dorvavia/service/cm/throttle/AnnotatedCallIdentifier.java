package com.dorvavia.service.cm.throttle;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
     * Maps each method with several key parameters to the indexes of all of them.
     */
    private Map<Method,List<Integer>> multiKeyArguments = new HashMap<Method,List<Integer>>();

    /**
     * Must run before id is called. Only public methods, which is what getMethods returns, are
     * scanned.
     */
    public void init(Class<?> serviceInterface)
    {
        for (Method method : serviceInterface.getMethods()) {
            Annotation[][] annotations = method.getParameterAnnotations();
            List<Integer> keys = new ArrayList<Integer>();
            for (int i = 0; i < annotations.length; ++i) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation.annotationType() == KeyAnnotation.class) {
                        // If several parameters carry the annotation, all of them form the key.
                        keyArguments.put(method, i);
                        keys.add(i);
                    }
                }
            }
            if (keys.size() > 1) {
                multiKeyArguments.put(method, keys);
            }
        }
    }

    /**
     * Return the key object for particular invocation of a method
     * on the wrapped service instance.
     */
    public Object id(Method method, Object[] arguments)
    {
        List<Integer> multiKeys = multiKeyArguments.get(method);
        if (multiKeys != null) {
            List<Object> key = new ArrayList<Object>();
            for (int index : multiKeys) {
                key.add(arguments[index]);
            }
            return key;
        }
        Integer keyArgument = keyArguments.get(method);
        // An unannotated method yields null, so its calls are never grouped.
        if (keyArgument == null) {
            return null;
        }
        // A null argument also yields null and disables grouping for that call.
        return arguments[keyArgument]; 
    }
}
