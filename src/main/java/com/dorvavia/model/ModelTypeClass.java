package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotation that can be placed on a java type that
 * will be used to instantiate ModelType to describe the type.
 */
@Retention(RetentionPolicy.RUNTIME)
@PublicApi
public @interface ModelTypeClass {
    
    /**
     * RUNTIME retention is required so the annotation can be read by reflection.
     */
    public Class<? extends ModelType> value();

}
