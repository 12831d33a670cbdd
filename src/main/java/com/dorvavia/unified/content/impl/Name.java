/*
 * Runtime type annotation whose value UnifiedContentConfigPolicy reads from representation
 * interfaces as the content type.
 */
package com.dorvavia.unified.content.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Name {
	public String value();
}
