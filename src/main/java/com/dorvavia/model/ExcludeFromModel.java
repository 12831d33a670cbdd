package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Keeps a method or field out of the ModelType of its class.
 */
@Retention(RetentionPolicy.RUNTIME)
@PublicApi
public @interface ExcludeFromModel {
}
