/*
 * Runtime-retained annotation carrying a single string value, readable by reflection while
 * running.
 */
package com.dorvavia.cm.pojo.annotation.impl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for input template.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InputTemplate
{
    String value();
}
