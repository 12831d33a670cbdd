/*
 * Abstract SimpleBean subclass with no members of its own, so it cannot be instantiated.
 */
package com.dorvavia.application.config.model.models;

public abstract class AbstractBean extends SimpleBean {

}
