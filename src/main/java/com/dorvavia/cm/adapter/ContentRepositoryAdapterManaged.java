/*
 * Extends the adapter contract with a way to list MBean declarations.
 */
package com.dorvavia.cm.adapter;

public interface ContentRepositoryAdapterManaged extends ContentRepositoryAdapter
{
    MBeanDeclarationTransport[] getMBeanDeclarations() throws MBeanInstantiationException;
}
