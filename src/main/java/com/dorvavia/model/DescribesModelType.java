package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an interface that describes a ModelType, like ModelTypeDescription does.
 */
@Retention(RetentionPolicy.RUNTIME)
@PublicApi
public @interface DescribesModelType {
}
