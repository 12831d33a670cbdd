/*
 * Runtime-retained type annotation carrying one int value, readable by reflection on the annotated
 * type.
 */
package com.dorvavia.unified.content.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
	public int value();
}
