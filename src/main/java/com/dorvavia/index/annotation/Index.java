package com.dorvavia.index.annotation;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates any type implementing an index.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE })
@PublicApi
public @interface Index {
}
