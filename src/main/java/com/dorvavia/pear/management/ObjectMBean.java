/*
 * Redeclares Object's toString, equals and hashCode on the MBean marker, making them part of the
 * interface.
 */
package com.dorvavia.pear.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ObjectMBean extends MBean
{
    public String toString();

    public boolean equals(Object object);

    public int hashCode();
}
