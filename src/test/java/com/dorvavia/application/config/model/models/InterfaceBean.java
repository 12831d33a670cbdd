/*
 * Empty interface with no methods, used as a declared property type in ExpectBean.
 */
package com.dorvavia.application.config.model.models;

public interface InterfaceBean {
}
