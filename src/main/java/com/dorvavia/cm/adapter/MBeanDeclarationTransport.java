package com.dorvavia.cm.adapter;

import com.dorvavia.management.DetailLevel;

/**
 * An object to hold the declaration that an client service is a management
 * bean, and with the right detail level and name.
 */
public class MBeanDeclarationTransport {
    /**
     * Holds what is needed to register a service as a management bean. Nothing changes it after
     * construction.
     */
    private Class<?> _mBeanInterface;
    private Object _implementation;
    private DetailLevel _detailLevel;
    private String _name;

    public MBeanDeclarationTransport(Class<?> mBeanInterface,
            Object implementation, DetailLevel detailLevel, String name) {
        this._mBeanInterface = mBeanInterface;
        this._implementation = implementation;
        this._detailLevel = detailLevel;
        this._name = name;
    }

    public Class<?> getMBeanInterface() {
        return _mBeanInterface;
    }

    public Object getImplementation() {
        return _implementation;
    }

    public DetailLevel getDetailLevel() {
        return _detailLevel;
    }

    public String getName() {
        return _name;
    }
}
