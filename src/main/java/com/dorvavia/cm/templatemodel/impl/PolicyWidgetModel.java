/*
 * Holds a context name for widget models; copyData writes it into another instance so subclasses
 * can complete their copies.
 */
package com.dorvavia.cm.templatemodel.impl;

public abstract class PolicyWidgetModel {

    private String contextName;


    public void copyData(PolicyWidgetModel pwm) {
        pwm.contextName = this.contextName;
    }


    public void setContextName(String contextName) {
        this.contextName = contextName;
    }


    public String getContextName() {
        return this.contextName;
    }
}
