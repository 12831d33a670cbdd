/*
 * Marker for public API types and annotation types, kept in class files but invisible to runtime
 * reflection.
 */
package com.dorvavia.tools.publicapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface PublicApi {
}
