/*
 * Reads a URL path segment from a policy by reflection. A method marked UrlPathSegment on a class
 * marked AnnotatedContent is found, its signature is checked, and it is invoked. The returned
 * string is paired with the parent id from the ContentIdFetcher. A null result means the policy
 * yields no segment.
 */
package com.dorvavia.cm.alias;

import com.dorvavia.cm.AnnotatedContent;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.UrlPathSegment;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.ContentIdFetcher;
import com.dorvavia.cm.policy.Policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Extracts the url path segment from a policy. 
 */
public class UrlPathSegmentFromPolicy {

    private final ContentIdFetcher parentIdFetcher;

    public UrlPathSegmentFromPolicy(ContentIdFetcher parentIdFetcher) {
        this.parentIdFetcher = parentIdFetcher;
    }

    Method getWebAliasMethod(Class clazz) {
        if(clazz.isAnnotationPresent(AnnotatedContent.class)) {
            // the first public method annotated as url path segment is used
            Method[] methods = clazz.getMethods();
            // Class.getMethods includes inherited public methods and returns them in no particular
            // order.
            for(int i = 0; i < methods.length; i++) {
                if(methods[i].isAnnotationPresent(UrlPathSegment.class)) {
                    return methods[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns false only for a null method; a non-null method with the wrong signature throws
     * IllegalArgumentException instead.
     */
    boolean validateAliasMethod(Method method) {
        if(method != null) {
            // must be public, return a string and have no arguments to be a valid web alias annotated method
            if(Modifier.isPublic(method.getModifiers()) && method.getReturnType().equals(String.class) && 
                    method.getParameterTypes().length == 0) {
                return true;
            } else {
                throw new IllegalArgumentException(
                    "Annotated web alias syntax error. Method must be public, return a string "
                            + "and take no arguments.");
            }
        }
        
        return false;
    }

    public ContentPathSegment getPathSegment(Policy policy) {
        Method aliasMethod;
        String alias = null;
        
        aliasMethod = getWebAliasMethod(policy.getClass());
        if(validateAliasMethod(aliasMethod)) {
            
            try {
                // Invoked with no arguments to match the zero-parameter check; the cast cannot
                // fail because the return type was checked to be String.
                alias = (String) aliasMethod.invoke(policy);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Annotated web alias syntax error.", e);
            } catch (InvocationTargetException e) {
                // An exception thrown inside the alias method itself is taken out of the
                // reflection wrapper and rethrown inside a RuntimeException.
                throw new RuntimeException(e.getTargetException());
            }
        } 
        
        if(alias != null) {
            // Reached only for a non-null alias; the policy is cast to Content for the fetcher, so
            // a policy that is not Content fails with ClassCastException.
            ContentId parentId = parentIdFetcher.getContentId((Content) policy);
            return new ContentPathSegment(alias, parentId);
        } else {
            return null;
        }
    }
}
